/*
 * Backs a list of AppItem rows, recycling row views through a ViewHolder tag and filling their
 * icons asynchronously. Each bind first checks the shared IconCache. On a miss, it puts an
 * AsyncDrawable showing a placeholder into the ImageView and starts an IconLoadTask. The drawable
 * carries that task, so a later bind of the same view can find it and keep or cancel it. The
 * placeholder bitmap is static and decoded once, by the first adapter created.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.ns.R;

import java.util.List;

public class AppPickerAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<AppItem> items;

    /**
     * Shared by all instances; once set, later constructors ignore their unknownAppIconResID.
     */
    private static Bitmap placeholderBitmap;

    public AppPickerAdapter(Context context,
                            List<AppItem> items,
                            int unknownAppIconResID) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), unknownAppIconResID);
        }
    }

    private void loadIconInto(AppItem item, ImageView icon) {
        final IconCache cache = IconCache.getInstance();
        // A null icon resource is a cache miss, because getBitmap checks for null, so such items
        // still go through shouldLoadIcon.
        final Bitmap cached = cache.getBitmap(item.getIconResource());
        if (null != cached) {
            icon.setImageBitmap(cached);
        }
        else if (shouldLoadIcon(icon, item)) {
            final IconLoadTask task = new IconLoadTask(icon);
            // The drawable is set before execute so that onPostExecute finds this same task on the
            // view and accepts its result.
            icon.setImageDrawable(new AsyncDrawable(context.getResources(), placeholderBitmap, task));
            task.execute(item);
        }
    }

    /**
     * Returns false when the view's pending task targets the same icon, leaving that load running;
     * a task for a different icon is cancelled and a new load is requested.
     */
    private boolean shouldLoadIcon(final ImageView icon, final AppItem item) {
        boolean shouldLoad = true;
        final IconLoadTask task = IconLoadTask.getTaskForView(icon);
        if (null != task) {
            if (isSameIcon(item, task)) {
                shouldLoad = false;
            }
            else {
                task.cancel(true);
            }
        }
        return shouldLoad;
    }

    /**
     * Two empty references count as the same; empty against non-empty counts as different;
     * otherwise the package and resource names must both match. A task's resource is only set once
     * its doInBackground runs, so a task not yet started reads as empty here.
     */
    private boolean isSameIcon(final AppItem item, final IconLoadTask task) {
        boolean same = true;
        final Intent.ShortcutIconResource ai = item.getIconResource();
        final Intent.ShortcutIconResource ti = task.getIconResource();

        final boolean aiEmpty =
                (null == ai || null == ai.packageName || null == ai.resourceName);
        final boolean tiEmpty =
                (null == ti || null == ti.packageName || null == ti.resourceName);

        if (aiEmpty && tiEmpty) {
            Log.d("NS", "AppPickerAdapter.isSameIcon: Both icons are empty");
        }
        else if (aiEmpty) {
            Log.d("NS", "AppPickerAdapter.isSameIcon: " + "The activity icon is empty");
            same = false;
        }
        else if (tiEmpty) {
            Log.d("NS", "AppPickerAdapter.isSameIcon: " + "The task icon is empty");
            same = false;
        }
        else {
            same = ai.packageName.equals(ti.packageName) && ai.resourceName.equals(ti.resourceName);
        }

        return same;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView do not check and need a non-null
        // list and an in-range position.
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppItem item = items.get(position);

        View resultView = convertView;

        if (null == item) {
            resultView = null;
        }
        else {
            if (null == resultView) {
                resultView = inflater.inflate(R.layout.app_picker_list_item,  parent, false);
                if (null == resultView) {
                    // Returns null if inflation fails; a ViewHolder is attached only to freshly
                    // inflated rows.
                    return null;
                }
                else {
                    final ImageView icon = resultView.findViewById(R.id.app_icon);
                    final TextView label = resultView.findViewById(R.id.app_label);
                    resultView.setTag(new ViewHolder(icon, label));
                }
            }

            // A recycled convertView must be a row inflated here, which carries a ViewHolder tag.
            final ViewHolder holder = (ViewHolder)resultView.getTag();
            holder.label.setText(item.getDisplayLabel());
            loadIconInto(item, holder.icon);
        }

        return resultView;
    }

    private class ViewHolder {
        private final ImageView icon;
        private final TextView label;

        ViewHolder(final ImageView icon, final TextView label) {
            this.icon = icon;
            this.label = label;
        }
    }
}
