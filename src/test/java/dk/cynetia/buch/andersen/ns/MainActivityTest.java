/*
 * Drives MainActivity under Robolectric: the app picker storing a chosen app in row 0, the
 * full-row toast, and the colour preference both locked and unlocked. Each test starts from an
 * emptied ShortcutStore cache and a freshly created activity. Preferences are clicked through the
 * list view, then the main looper is run so that posted work such as dialogs and toasts takes
 * effect.
 */
package dk.cynetia.buch.andersen.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import dk.cynetia.buch.andersen.ns.b.LaunchRequest;
import dk.cynetia.buch.andersen.ns.b.ShortcutStore;
import dk.cynetia.buch.andersen.ns.icons.ShortcutIcons;
import dk.cynetia.buch.andersen.ns.provider.Globals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The store keeps loaded rows across calls, so the cache is cleared before the activity
        // starts and rows cached by an earlier test are never returned.
        ShortcutStore.clearCache();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void click(String key) {
        ListView list = activity.getListView();
        // The preference's order is used as the list position, which holds while the screen lists
        // its preferences flat in that order.
        int index = activity.getPreferenceScreen().findPreference(key).getOrder();
        list.performItemClick(null, index, index);
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so clicks, dialogs and onPostExecute calls
        // finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesTheChannel() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ns_channel"));
    }

    @Test
    public void pickerListsAppsWithIconsAndStoresThePickInTheFirstEmptySlot() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        // Registers a fake launcher activity with a label and an icon, so the picker's query
        // returns it.
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        info.nonLocalizedLabel = "Mail";
        info.icon = android.R.drawable.sym_def_app_icon;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // Lets getResourcesForApplication succeed for this package, so the icon id gets a resource
        // name.
        ShadowPackageManager.resources.put("com.example.mail", activity.getResources());
        // Fills slot 0 first, so the pick has to land in slot 1.
        ShortcutStore.saveShortcut(activity, 0, 0, 0, "Other", "com.example.other",
                ShortcutIcons.loadIcon(activity, new Intent()), new Intent("other"));

        click("pick_app");
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = apps.getAdapter();
        int index = 0;
        View row = adapter.getView(index, null, apps);
        // Other launcher activities may come first, so rows are built until the "Mail" entry shows
        // up.
        while (!"Mail".equals(((TextView) row.findViewById(R.id.app_label)).getText().toString())) {
            row = adapter.getView(++index, null, apps);
        }
        // Icons load on AsyncTask's serial executor: wait for it, then for onPostExecute.
        FutureTask<Void> drained = new FutureTask<>(new Runnable() { public void run() { } }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        // Once the executor is empty, idle delivers the pending result to the row's ImageView.
        idle();
        ImageView icon = row.findViewById(R.id.app_icon);
        assertEquals(BitmapDrawable.class, icon.getDrawable().getClass());
        // A second getView for the same entry must show the same bitmap, proving the adapter keeps
        // loaded icons.
        ImageView cached = adapter.getView(index, null, apps).findViewById(R.id.app_icon);
        assertSame(((BitmapDrawable) icon.getDrawable()).getBitmap(),
                ((BitmapDrawable) cached.getDrawable()).getBitmap());

        apps.performItemClick(row, index, index);
        idle();
        LaunchRequest stored = ShortcutStore.loadRows(activity, MainActivity.ROW_POSITIONS)[0].getShortcut(1);
        assertEquals("Mail", stored.getLabel());
        assertEquals("com.example.mail", stored.getPackage());
        assertEquals(mail, stored.getIntent().getComponent());
        // The icon file is named after the slot id, makeId(0, 1) = 1.
        assertNotNull(ShortcutIcons.loadFromUri(activity,
                ContentUris.withAppendedId(Globals.IconsTable.contentUri, LaunchRequest.makeId(0, 1))));
    }

    @Test
    public void fullRowStoresNothing() {
        for (int position = 0; position < MainActivity.ROW_POSITIONS; position++) {
            // Fills all ROW_POSITIONS slots of row 0 with distinct actions, app0 to app4.
            ShortcutStore.saveShortcut(activity, 0, position, 0, "App", "com.example",
                    ShortcutIcons.loadIcon(activity, new Intent()), new Intent("app" + position));
        }
        click("pick_app");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(activity.getString(R.string.row_full), ShadowToast.getTextOfLatestToast());
        // Slot 0 still holds app0, so nothing was overwritten.
        assertEquals("app0", ShortcutStore.loadRows(activity, MainActivity.ROW_POSITIONS)[0]
                .getShortcut(0).getIntent().getAction());
    }

    @Test
    public void lockedColourShowsPremiumAndAClickOnlyToasts() {
        String premium = activity.getString(R.string.premium_feature);
        // While locked, the summary shows the premium text instead of a colour.
        assertEquals(premium, activity.findPreference("notification_color").getSummary());
        click("notification_color");
        // The gate blocks the dialog; only the toast appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(premium, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockedColourIsPickedByHexOrSystemDefault() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // The app's own package and one named after it plus ".unlocker" share one signature, which
        // the following steps rely on UnlockChecker accepting as unlocked.
        Signature[] signature = { new Signature("0102") };
        PackageInfo own = pm.getPackageInfo(activity.getPackageName(), 0);
        own.signatures = signature;
        shadowOf(pm).installPackage(own);
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = activity.getPackageName() + ".unlocker";
        unlocker.signatures = signature;
        shadowOf(pm).installPackage(unlocker);

        click("notification_color");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = dialog.findViewById(R.id.preference_color_hex);
        hex.setText("FF8800");
        // The done action commits the typed hex before OK is pressed.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Six hex digits are stored with full alpha: FF8800 becomes 0xFFFF8800.
        assertEquals(0xFFFF8800, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("notification_color", 0));
        assertEquals("#FF8800", activity.findPreference("notification_color").getSummary());

        click("notification_color");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.use_system_default_color).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default of -1 proves that 0 was actually written for the system default colour.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("notification_color", -1));
        assertEquals(activity.getString(R.string.use_system_default_color),
                activity.findPreference("notification_color").getSummary());
    }
}
