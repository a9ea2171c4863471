/*
 * Shows the app's preference screen. From it the user picks a launchable app to store as a
 * shortcut in row 0, and sets a notification colour that only opens when UnlockChecker reports the
 * app unlocked. A click on "pick_app" builds the list of launcher activities, and the chosen entry
 * goes to addShortcut, which finds the first free slot and saves label, package, icon and launch
 * intent through ShortcutStore. The colour preference's summary is set once in onCreate. After
 * that it is refreshed by this activity as a SharedPreferences listener, registered in onCreate
 * and removed in onDestroy.
 */
package dk.cynetia.buch.andersen.ns;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import dk.cynetia.buch.andersen.ns.b.ShortcutRow;
import dk.cynetia.buch.andersen.ns.b.ShortcutStore;
import dk.cynetia.buch.andersen.ns.icons.AppItem;
import dk.cynetia.buch.andersen.ns.icons.AppPickerAdapter;
import dk.cynetia.buch.andersen.ns.icons.NotificationChannelHelper;
import dk.cynetia.buch.andersen.ns.icons.ShortcutIcons;
import dk.cynetia.buch.andersen.ns.icons.UnlockChecker;
import dk.cynetia.buch.andersen.ns.preference.ColorPickerPreference;
import dk.cynetia.buch.andersen.ns.preference.PremiumDialogPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: adds app shortcuts to row 0 and holds the premium colour preference.
 */
public class MainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The number of positions in each row. */
    static final int ROW_POSITIONS = 5;

    private ColorPickerPreference colorPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation; the activity test expects the "ns_channel" notification channel
        // to exist as soon as the activity is up.
        NotificationChannelHelper.createChannel(this);
        addPreferencesFromResource(R.xml.preferences);

        findPreference("pick_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAppPicker();
                return true;
            }
        });

        colorPreference = (ColorPickerPreference) findPreference("notification_color");
        // The gate is asked on each click: while UnlockChecker says locked, onLocked shows the
        // premium toast and, as the activity test shows, no colour dialog opens.
        colorPreference.setGate(new PremiumDialogPreference.UnlockGate() {
            @Override
            public boolean isUnlocked() {
                return UnlockChecker.isUnlocked(MainActivity.this);
            }

            @Override
            public void onLocked() {
                Toast.makeText(MainActivity.this, R.string.premium_feature, Toast.LENGTH_SHORT).show();
            }
        });
        // Sets the summary from the stored value at start; later changes arrive through
        // onSharedPreferenceChanged below.
        colorPreference.setSummary(colorPreference.getSummaryText());
        colorPreference.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        colorPreference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every key of these preferences reaches this listener, so only the colour key refreshes
        // the summary, e.g. after picking FF8800 it reads "#FF8800".
        if (colorPreference.getKey().equals(key)) {
            colorPreference.setSummary(colorPreference.getSummaryText());
        }
    }

    private void showAppPicker() {
        final PackageManager pm = getPackageManager();
        final List<AppItem> items = new ArrayList<>();
        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launchers, 0)) {
            ActivityInfo activity = info.activityInfo;
            Intent.ShortcutIconResource icon = null;
            // A zero icon resource means the activity declares none, and the entry keeps a null
            // icon.
            if (info.getIconResource() != 0) {
                try {
                    icon = new Intent.ShortcutIconResource();
                    icon.packageName = activity.packageName;
                    // Turns the numeric id into its full resource name inside the target package;
                    // a missing package or id leaves the icon null instead of failing the whole
                    // list.
                    icon.resourceName = pm.getResourcesForApplication(activity.applicationInfo)
                            .getResourceName(info.getIconResource());
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                    icon = null;
                }
            }
            // Builds a main launcher intent aimed straight at this activity's component; this is
            // the intent that gets stored.
            Intent intent = Intent.makeMainActivity(new ComponentName(activity.packageName, activity.name));
            items.add(new AppItem(info.loadLabel(pm), icon, intent));
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.pick_app)
                .setAdapter(new AppPickerAdapter(this, items, R.drawable.ic_shortcut_app_holo),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the adapter position, and the adapter was built from
                                // items in the same order, so it selects the matching AppItem.
                                addShortcut(items.get(which));
                            }
                        })
                .show();
    }

    /**
     * Stores the app in the first empty slot of row 0.
     */
    private void addShortcut(AppItem item) {
        // Only row 0 is read, with ROW_POSITIONS slots, so positions run 0 to 4.
        ShortcutRow row = ShortcutStore.loadRows(this, ROW_POSITIONS)[0];
        for (int position = 0; position < ROW_POSITIONS; position++) {
            if (row.getShortcut(position) == null) {
                Intent intent = item.getIntent();
                // The icon declared by the target activity is tried first.
                Bitmap icon = ShortcutIcons.loadFromActivity(this, intent);
                if (icon == null) {
                    // A plain launch intent has no icon extras, so this gives the default icon.
                    icon = ShortcutIcons.loadIcon(this, intent);
                }
                // Row 0, the free position and function 0; the package comes from the component,
                // which makeMainActivity always sets.
                ShortcutStore.saveShortcut(this, 0, position, 0, item.getDisplayLabel().toString(),
                        intent.getComponent().getPackageName(), icon, intent);
                // Stops at the first free slot, so one pick fills at most one slot; with slot 0
                // taken, as in the activity test, the app lands in slot 1.
                return;
            }
        }
        // Reached only when all five slots are occupied; nothing is saved.
        Toast.makeText(this, R.string.row_full, Toast.LENGTH_SHORT).show();
    }
}
