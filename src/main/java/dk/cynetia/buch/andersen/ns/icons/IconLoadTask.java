/*
 * Turns an AppItem's icon into a Bitmap in the background, stores it in IconCache and then, on the
 * UI thread, shows it in its ImageView. The view and context are held weakly so a pending task
 * does not keep a discarded row or screen alive. A cancelled task delivers nothing. A result is
 * also dropped unless the view's current AsyncDrawable still points at this task, since a recycled
 * row may have started a newer one.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class IconLoadTask extends AsyncTask<AppItem, Void, Bitmap> {
    private final WeakReference<ImageView> imageView;
    private final WeakReference<Context> contextRef;
    /**
     * Written in doInBackground, so it stays null until the task runs; the adapter's isSameIcon
     * treats that as an empty icon.
     */
    private Intent.ShortcutIconResource resource;

    IconLoadTask(final ImageView imageView) {
        this.imageView = new WeakReference<>(imageView);
        this.contextRef = new WeakReference<>(imageView.getContext());
    }

    /**
     * A BitmapDrawable's own bitmap is returned unscaled; any other drawable is rendered at its
     * minimum size, so a 96x96 minimum gives a 96x96 ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            bitmap = null;
        }
        else if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        else {
            final int w = drawable.getMinimumWidth();
            final int h = drawable.getMinimumHeight();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(c);
        }
        return bitmap;
    }

    static IconLoadTask getTaskForView(final ImageView imageView) {
        IconLoadTask task = null;
        if (null != imageView) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
                task = asyncDrawable.getTask();
            }
        }
        return task;
    }

    private void cacheBitmap(final Intent.ShortcutIconResource resource, final Bitmap bitmap) {
        if (null != bitmap) {
            final IconCache cache = IconCache.getInstance();
            cache.putBitmap(resource, bitmap);
        }
    }

    Intent.ShortcutIconResource getIconResource() {
        return this.resource;
    }

    @Override
    protected Bitmap doInBackground(AppItem... items) {
        final Context context = contextRef.get();
        Bitmap result;
        if (null == context) {
            result = null;
        }
        else {
            // Only the first argument is used; the adapter passes exactly one item.
            final AppItem item = items[0];
            resource = item.getIconResource();
            final Drawable d = item.loadIcon(context);
            result = drawableToBitmap(d);
            // Caching happens here even if the task was later cancelled or its view dropped, so
            // later binds can still hit the cache.
            cacheBitmap(resource, result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        final Bitmap b = isCancelled() ? null : bitmap;
        final ImageView iw = imageView.get();
        if ((null != iw) && (null != b)) {
            final IconLoadTask task = IconLoadTask.getTaskForView(iw);
            // Drops the result when the view now shows a different task's placeholder or an image
            // set directly.
            if (this == task) {
                iw.setImageBitmap(bitmap);
            }
        }
    }
}
