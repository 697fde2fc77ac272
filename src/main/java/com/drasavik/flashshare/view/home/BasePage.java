/*
 * Shared base for the home tabs: each subclass builds its own view and answers thumbnail requests,
 * and this class owns an ImageLoader built with the page itself as its ThumbnailProvider. Static
 * helpers produce bitmaps from album art, APK icons, downsampled image files or video frames.
 * Generated image and video thumbnails are also inserted into MediaStore. sendFile checks the
 * path, the peer and the hosting activity before handing the file to TransferManager. handler
 * binds to the looper of the thread that constructs the page, so background loaders post their
 * results back to that thread.
 */
package com.drasavik.flashshare.view.home;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.util.ApkInfo;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.util.PackageUtils;
import com.drasavik.flashshare.view.FlashAlertDialog;
import com.drasavik.flashshare.view.SildeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BasePage implements ThumbnailProvider {
	private ImageLoader imageCache = null;
	protected Handler handler = new Handler();
	protected BasePage() {
		this.imageCache = new ImageLoader(this);
	}

	/**
	 * Opens the media provider's albumart entry for albumId and decodes it directly. Any
	 * IOException, including a missing entry, gives null instead of being thrown.
	 */
	private static Bitmap loadAlbumArt(Context context, long albumId) {
		Bitmap bitmap = null;
		ContentResolver res = context.getContentResolver();
		Uri artUri = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(artUri, albumId);
		try {
            ParcelFileDescriptor fd = res.openFileDescriptor(uri, "r");
            if (fd != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                fd.close();
            }
        } catch (IOException e) {
		}
		return bitmap;
	}

	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup parentView);

	public abstract void reload();

	/**
	 * For types 18 and 12 it downsamples the file, and for type 14 it grabs a MICRO_KIND video
	 * frame. It then inserts a 50x50 MICRO_KIND row keyed by id into the matching MediaStore
	 * thumbnail table and writes the bitmap into it as PNG. Other types return null without
	 * touching the provider, and a stream failure also returns null.
	 */
	protected static Bitmap createThumbnail(Context context, FileEntry data, int id) {

        Bitmap thumbBitmap = null;
        Uri uri = null;
        ContentValues thumbValues = null;
        ContentResolver cr = context.getContentResolver();
        if (data.getFileType() == 18 || data.getFileType() == 12) {
            thumbBitmap = decodeSampledFile(data.getPath());
            uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            thumbValues = new ContentValues(4);
            thumbValues.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
            thumbValues.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
            thumbValues.put(MediaStore.Images.Thumbnails.HEIGHT, 50);
            thumbValues.put(MediaStore.Images.Thumbnails.WIDTH, 50);
        } else if (data.getFileType() == 14) {
            thumbBitmap = ThumbnailUtils.createVideoThumbnail(data.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
            uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            thumbValues = new ContentValues(4);
            thumbValues.put(MediaStore.Video.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
            thumbValues.put(MediaStore.Video.Thumbnails.VIDEO_ID, id);
            thumbValues.put(MediaStore.Video.Thumbnails.HEIGHT, 50);
            thumbValues.put(MediaStore.Video.Thumbnails.WIDTH, 50);
        }
        // Both are left null for any type outside the two branches above, so the insert is
        // skipped.
        if (thumbBitmap != null && uri != null) {
            Uri url = cr.insert(uri, thumbValues);
            OutputStream thumbOut;
            try {
                    thumbOut = cr.openOutputStream(url);
                    thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
                    thumbOut.close();
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        return thumbBitmap;
    }

	/**
	 * A null path or an unparsable package gives null. Otherwise the APK's icon is cast to
	 * BitmapDrawable and its bitmap returned.
	 */
	protected static Bitmap loadIconBitmap(Context context, String path) {
		Bitmap bitmap = null;
			ApkInfo info = null;
		if (path != null) {
			info = PackageUtils.parseApkInfo(context, path);
			if (info != null) {
				bitmap = ((BitmapDrawable) info.icon).getBitmap();
			}
		}
		return bitmap;
	}

	/**
	 * Reads only the bounds first, then divides each side by 100 and uses the smaller ratio as
	 * inSampleSize. Example: 4000x3000 gives 40 and 30, so 30 is requested. Any side under 100
	 * pixels makes the ratio 0, which is raised to 1.
	 */
	public static Bitmap decodeSampledFile(String path) {
        Bitmap bmp = null;
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            int sampleSize = options.outHeight / 100;
            int sampleSizeW = options.outWidth / 100;
            sampleSize = sampleSizeW >= sampleSize ? sampleSize : sampleSizeW;
            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            bmp = BitmapFactory.decodeFile(path, options);
        }
        return bmp;
    }

	/**
	 * The checks run in order: an empty path shows a toast, a null or unknown peer shows a
	 * disconnect dialog with a no-op button, and a non-SildeActivity context only logs. Only when
	 * all pass is the transmission queue shown and the task added.
	 */
	protected static void sendFile(Context context, String filePath, IPMComEvent event) {
		if (TextUtils.isEmpty(filePath)) {
			Toast.makeText(context, context.getResources().getString(R.string.str_select_file_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		if (event == null || !IPMsg.getInstance().isUserExist(event)) {
			new FlashAlertDialog(context).setMessage(context.getResources().getString(R.string.disconnect_alert))
					.setRejectText(context.getResources().getString(R.string.str_ok))
					.setRejectCallback(new EmptyDialogListener()).show();
			return;
		}
		if (context instanceof SildeActivity) {
			((SildeActivity) context).showTransmissionQueue();
		} else {
			Logger.log("sendFile context not SildeActivity");
			return;
		}
		TransferManager.getInstance().addSendTask(event, filePath);
	}

	protected final void refresh() {
		imageCache.clearCache();
	}

	/**
	 * Adapters call this for every row icon, passing the key they built for that row.
	 */
	public final void loadInto(Context context, ThumbnailKey k, ImageView iv) {
		imageCache.display(context, k, iv);
	}

	/**
	 * The LIKE pattern is path followed by %, so it matches DATA values that start with path. Only
	 * the first row's album id is used. That album's ALBUM_ART file is decoded at about 50x50, and
	 * loadAlbumArt is the fallback. A null path or no match gives null.
	 */
	public static Bitmap findAudioAlbumArt(Context context, String path) {
		Bitmap bitmap = null;
		if (path != null) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
					MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID },
					MediaStore.Audio.Media.DATA + " like ?", new String[]{path + "%" }, null );
			String albumArt = null;
			if ( cursor != null ) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					Cursor artCur = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
							MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM },
							MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(albumId)}, null );
					if ( artCur != null ) {
						if (artCur.getCount() > 0 && artCur.moveToFirst()) {
							albumArt = artCur.getString(artCur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART ));
						}
						artCur.close();
					}
					// An ALBUM_ART path that no longer exists on disk is skipped, so the provider
					// fallback below still gets a chance.
					if (albumArt != null && new File(albumArt).exists()) {
						bitmap = BitmapUtils.decodeSampledFile(albumArt, 50, 50);
					} else {
						bitmap = null;
					}
					if (bitmap == null) {
						bitmap = loadAlbumArt(context, albumId);
					}
				}
				cursor.close();
			}
		}
		return bitmap;
	}
}
