/*
 * Image tab page: onCreateView builds a titled grid and, the first time, starts a background scan
 * whose result comes back through showFiles. Later view recreations reuse the stored list.
 * Thumbnails are found by the key's position in files, first in the MediaStore image thumbnail
 * table; when no row exists, createThumbnail generates one. Tapping a cell sends that image to the
 * peer held in event.
 */
package com.drasavik.flashshare.view.home;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.ArrayList;

public final class ImagePage extends BasePage {
    final Context context;
    IPMComEvent event = null;
    private TextView title = null;
    private ProgressWheel progressWheel = null;
    private GridView gridView = null;
    private ImageGridAdapter adapter = null;
    ArrayList<FileEntry> files = null;

    private ImagePage(Context c, IPMComEvent event) {
        this.context = c;
        this.event = event;
    }

    public static ImagePage create(Context context, IPMComEvent event) {
        return new ImagePage(context, event);
    }

    /**
     * Runs on the handler thread after a scan. It swaps in the list, hides the progress wheel,
     * puts the count in the title (12 files gives the picture label followed by "(12)") and tells
     * the grid to rebind. A null list counts as 0.
     */
    void showFiles(ArrayList<FileEntry> files) {
        this.files = files;
        title.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
        String formatTitle = new StringBuilder(context.getResources().getString(R.string.str_pic)).append("(").
                append(files != null ? files.size() : 0).append(")").toString();
        title.setText(formatTitle);
        adapter.notifyDataSetChanged();

    }



    @Override
    public final Bitmap getThumbnail(ThumbnailKey k) {
        int pos = (int) k.position;
        FileEntry data = files.get(pos);
        int imageId = data.getMediaId();
        ContentResolver cr = context.getContentResolver();
        int thumbImageId = -1;
        Cursor imageCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,new String[]{
                MediaStore.Images.Media._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Thumbnails.IMAGE_ID +"=?", new String[] { String.valueOf(imageId)}, null);
        // thumbImageId stays -1 when the cursor is null or empty, which sends control to
        // createThumbnail. The column read is IMAGE_ID, the original image's id, which
        // getThumbnail expects.
        if (imageCursor != null) {
            if (imageCursor.getCount() > 0 && imageCursor.moveToFirst()) {
                thumbImageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
            }
            imageCursor.close();
        }
        if (thumbImageId >= 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 60, 60);
            return MediaStore.Images.Thumbnails.getThumbnail(cr, thumbImageId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
        } else {
            return createThumbnail(context, data, imageId);
        }
    }



    @Override
    public final int getPlaceholderResId(ThumbnailKey k) {
        return R.drawable.file_image;
    }

    @Override
    protected final View onCreateView(LayoutInflater inflater, ViewGroup parentView) {
        View view = inflater.inflate(R.layout.res_image_page, parentView, false);
        title = (TextView) view.findViewById(R.id.list_view_image_title);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        gridView = (GridView) view.findViewById(R.id.flip_list_view_image);
        adapter = new ImageGridAdapter(this, (byte) 0);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ImageItemClickListener(this));
        if (files == null) {
            BackgroundTasks.execute(new ImageLoadTask(this));
        } else {
            showFiles(files);
        }
        return view;
    }

    @Override
    public final void reload() {
        // Only clears cached thumbnails; files is kept, so no rescan happens.
        refresh();
    }


}
