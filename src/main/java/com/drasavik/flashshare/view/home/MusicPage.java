/*
 * Music tab page: onCreateView builds a titled list and, the first time, starts a background audio
 * scan whose result returns through showFiles. Later recreations redisplay the stored list. Icons
 * come from album art matched by the key's path rather than its position. Each row's send button
 * sends that track to the peer in event.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.ArrayList;

public final class MusicPage extends BasePage {
    final Context context;
    IPMComEvent event = null;
    private TextView title = null;
    private ProgressWheel progressWheel = null;
    private ListView listView = null;
    private MusicListAdapter adapter = null;
    ArrayList<FileEntry> files = null;

    public MusicPage(Context c, IPMComEvent event) {
        this.context = c;
        this.event = event;
    }

    /**
     * Called on the handler thread. A null list shows a count of 0, and 7 tracks give the music
     * label followed by "(7)".
     */
    void showFiles(ArrayList<FileEntry> files) {
        this.files = files;
        title.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
        String formatTitle = new StringBuilder(context.getResources().getString(R.string.str_music)).append("(").
                append(files != null ? files.size() : 0).append(")").toString();
        title.setText(formatTitle);
        adapter.notifyDataSetChanged();
    }


    @Override
    public final Bitmap getThumbnail(ThumbnailKey k) {
        return findAudioAlbumArt(context, String.valueOf(k.key));
    }

    @Override
    public final int getPlaceholderResId(ThumbnailKey k) {
        return R.drawable.file_audio;
    }

    @Override
    protected final View onCreateView(LayoutInflater inflater, ViewGroup parentView) {
        View view = inflater.inflate(R.layout.res_music_page, parentView, false);
        title = (TextView) view.findViewById(R.id.list_view_music_title);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        adapter = new MusicListAdapter(this, (byte) 0);

        listView = (ListView) view.findViewById(R.id.flip_list_view_music);
        listView.setAdapter(adapter);
        // files survives view recreation, so only the first call pays for the scan.
        if (files == null) {
            BackgroundTasks.execute(new MusicLoadTask(this));
        } else {
            showFiles(files);
        }
        return view;
    }

    @Override
    public final void reload() {
        refresh();
    }
}
