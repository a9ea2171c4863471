/*
 * Checks how ShortcutIcons picks and sizes a shortcut's icon. The sources are an extra bitmap, an
 * icon resource, a task macro's image file, a file URI and an activity's declared icon, with the
 * default drawable as the last resort. Test images are written as red PNGs to the cache directory,
 * so decoded pixels and sizes can be compared.
 */
package dk.cynetia.buch.andersen.ns.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import dk.cynetia.buch.andersen.ns.MainActivity;
import dk.cynetia.buch.andersen.ns.R;

// Native graphics, so that drawn icons have real pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShortcutIconsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bitmap defaultIcon() {
        // The default drawable decoded directly; loadIcon's result is compared with it through
        // sameAs when nothing else fits.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_shortcut_app_holo);
    }

    private File imageFile(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Named by size, e.g. 100x60.png, so different sizes never overwrite each other.
        File file = new File(context.getCacheDir(), width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void loadIconTakesTheExtraBitmapOrResourceElseTheDefault() {
        Intent withBitmap = new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON,
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        Bitmap scaled = ShortcutIcons.loadIcon(context, withBitmap);
        // A 200 by 100 bitmap comes back 48 by 48, so both sides are set to 48.
        assertEquals(48, scaled.getWidth());
        assertEquals(48, scaled.getHeight());

        Intent.ShortcutIconResource circle = Intent.ShortcutIconResource.fromContext(context, R.drawable.color_preview);
        Bitmap fromResource = ShortcutIcons.loadIcon(context,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, circle));
        // The centre pixel of the drawn color_preview resource is white.
        assertEquals(Color.WHITE, fromResource.getPixel(24, 24));

        assertTrue(defaultIcon().sameAs(ShortcutIcons.loadIcon(context, new Intent())));
    }

    @Test
    public void taskerShortcutsGetTheImageOfTheirMacro() throws Exception {
        String macro = "<TaskerData><Task sr=\"task1\"><Img sr=\"icn\" ve=\"2\"><nme>%s</nme></Img></Task></TaskerData>";
        // The task intent sits inside EXTRA_SHORTCUT_INTENT, and the package of its component
        // selects macro handling.
        Intent task = new Intent().setComponent(new ComponentName("net.dinglisch.android.taskerm", "Run"))
                .putExtra("mcro", String.format(macro, Uri.fromFile(imageFile(100, 60))));
        Bitmap icon = ShortcutIcons.loadIcon(context, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, task));
        // The 100 by 60 image is scaled down to 48 wide.
        assertEquals(48, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(0, 0));

        task.putExtra("mcro", String.format(macro, imageFile(20, 20).getPath()));
        // A plain path works too, and a 20 by 20 image is not enlarged.
        assertEquals(20, ShortcutIcons.loadIcon(context,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, task)).getWidth());

        task.setComponent(new ComponentName("com.example.other", "Run"));
        // A package outside the macro prefix gets the default icon even with a valid macro.
        assertTrue(defaultIcon().sameAs(ShortcutIcons.loadIcon(context,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, task))));

        // A bare name is not an absolute path, so the macro yields no image and the default is
        // used.
        task.setComponent(new ComponentName("net.dinglisch.android.tasker", "Run"))
                .putExtra("mcro", String.format(macro, "cust_animal_dog"));
        assertTrue(defaultIcon().sameAs(ShortcutIcons.loadIcon(context,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, task))));
    }

    @Test
    public void loadFromUriSamplesLargeImagesDown() throws Exception {
        // 400 halves to 50 while both halves stay at least 48.
        assertEquals(50, ShortcutIcons.loadFromUri(context, Uri.fromFile(imageFile(400, 400))).getWidth());
        // A missing file gives null rather than the default icon.
        assertNull(ShortcutIcons.loadFromUri(context, Uri.fromFile(new File(context.getCacheDir(), "none.png"))));
    }

    @Test
    public void loadFromActivityGivesItsIcon() {
        assertNotNull(ShortcutIcons.loadFromActivity(context, new Intent(context, MainActivity.class)));
        // An intent that no activity handles gives null.
        assertNull(ShortcutIcons.loadFromActivity(context, new Intent("com.example.NONE")));
    }
}
