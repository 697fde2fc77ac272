/*
 * List adapter for the music tab, sized from MusicPage.files with null treated as empty. Each row
 * shows the album-art icon from the page's loader, the name, the entry's package-name field in the
 * artist slot, the size, and a send button.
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
import com.drasavik.flashshare.view.widget.FButton;

final class MusicListAdapter extends BaseAdapter {

    final MusicPage owner;

    private MusicListAdapter(MusicPage outer) {
        this.owner = outer;
    }

    // Package-visible entry point; the extra argument is ignored.
    MusicListAdapter(MusicPage outer, byte marker) {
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
        if (convertView == null) {
            v = RelativeLayout.inflate(owner.context, R.layout.flip_item_audio, null);
        } else {
            v = convertView;
        }
        FileEntry item = owner.files.get(position);
        if (item != null) {
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // MusicPage.getThumbnail uses the key's path, not its position, to find album art.
            owner.loadInto(owner.context, new ThumbnailKey(item.getPath(), position), icon);
            TextView title = (TextView) v.findViewById(R.id.name);
            title.setText(item.getName());
            TextView artist = (TextView) v.findViewById(R.id.artist);
            artist.setText(item.getPackageName());
            TextView size = (TextView) v.findViewById(R.id.size);
            size.setText(item.getSizeText());
            FButton send = (FButton) v.findViewById(R.id.send);
            // A new listener is set on every bind, so a recycled row's button sends the file at
            // its current position, not the one the row was first built for.
            send.setOnClickListener(new SendClickListener(this, position));
        }
        return v;
    }
}
