/*
 * Placeholder bitmap drawable that also remembers the IconLoadTask filling its ImageView. The task
 * is held weakly so the drawable does not keep it alive, and getTask may therefore return null.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<IconLoadTask> task;

    AsyncDrawable(final Resources res, final Bitmap placeHolder, final IconLoadTask task) {
        super(res, placeHolder);
        this.task = new WeakReference<>(task);
    }

    IconLoadTask getTask() {
        return this.task.get();
    }
}
