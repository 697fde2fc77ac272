/*
 * Row adapter for the file browser list that reads FilePage.items on every call, so it reflects
 * whatever list the page currently holds. Each row shows the name, size, modification time and an
 * icon loaded through the page's thumbnail loader. Rows whose name matches one of
 * FilePage.menuTitles get an indicator and have the date hidden.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.media.FileEntry;

import java.text.SimpleDateFormat;

final class FileListAdapter extends BaseAdapter {
    final FilePage owner;

    private FileListAdapter(FilePage outer) {
        this.owner = outer;
    }

    // Package-visible entry point; the extra argument is ignored.
    FileListAdapter(FilePage outer, byte marker) {
        this(outer);
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the adapter can be attached before any list is loaded.
        return owner.items == null ? 0 : owner.items.size();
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
        if (convertView == null) {
            v = RelativeLayout.inflate(owner.context, R.layout.flip_item_file, null);
        } else {
            v = convertView;
        }
        FileEntry item = owner.items.get(position);
        if (item != null) {
            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(item.getName());
            TextView size = (TextView) v.findViewById(R.id.size);
            // Type 17 entries get an empty size; setting "" instead of skipping the call clears
            // text left by a recycled row.
            if (item.getFileType() != 17) {
                size.setText(item.getSizeText());
            } else {
                size.setText("");
            }
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // The key carries the position as well as the path, because some pages, such as
            // ImagePage, look the entry up by that position.
            owner.loadInto(owner.context, new ThumbnailKey(item.getPath(), position), icon);
            TextView date = (TextView) v.findViewById(R.id.date);
            // The hour field is on a 24-hour clock, so 13:05 is shown as 13:05.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // A null modification time shows empty text, which also overwrites any value left by a
            // recycled row.
            String formatValue = item.getModified() != null ? formatter.format(item.getModified()) : "";
            date.setText(formatValue);
            // Shown again here, as a recycled row may have hidden it for a menu-title entry.
            date.setVisibility(View.VISIBLE);
            ImageView indicator = (ImageView) v.findViewById(R.id.indicator);
            String itemName = item.getName();
            // The indicator starts invisible on each bind so a recycled row does not keep it.
            // Titles are compared case-insensitively after resolving each string resource, and the
            // loop stops at the first match.
            int visibility = View.INVISIBLE;
            for (int menuTitle : FilePage.menuTitles) {
                String title = owner.context.getResources().getString(menuTitle);
                //add indicator
                if (itemName.equalsIgnoreCase(title)) {
                    visibility = View.VISIBLE;
                    date.setVisibility(View.GONE);
                    break;
                }
            }
            indicator.setVisibility(visibility);
        }
        return v;
    }
}
