/*
 * Grid adapter for the image tab, sized from ImagePage.files with null treated as empty. Each
 * cell's icon is filled through the page's thumbnail loader with a key of path and position, so
 * getThumbnail can read the entry back by position.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.media.FileEntry;

final class ImageGridAdapter extends BaseAdapter {
    final ImagePage owner;

    private ImageGridAdapter(ImagePage outer) {
        this.owner = outer;
    }

    // Package-visible entry point; the extra argument is ignored.
    ImageGridAdapter(ImagePage outer, byte marker) {
        this(outer);
    }

    @Override
    public final int getCount() {
        return owner.files == null ? 0 : owner.files.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Reuses convertView when one is given, so scrolling does not inflate a layout per cell.
        if (convertView == null) {
            v = RelativeLayout.inflate(owner.context, R.layout.flip_item_image, null);
        } else {
            v = convertView;
        }
        FileEntry item = owner.files.get(position);
        if (item != null) {
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            owner.loadInto(owner.context, new ThumbnailKey(item.getPath(), position), icon);

        }
        return v;
    }
}
