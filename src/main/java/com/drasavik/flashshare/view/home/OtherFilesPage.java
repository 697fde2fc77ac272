/*
 * Shows a summary of a peer's shared files: a count and a total size for video, music, images and
 * apps. onCreateView posts a failure, starts the remote summary request, or redraws an existing
 * summary. OtherFilesHandler calls refreshView when a result message arrives. refreshView reads
 * rows named music, app, video and image, whose count and size fields are hex text. getThumbnail
 * tries a local launchable app's icon first and otherwise loads an icon from the key.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.util.FileUtils;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 其他文件列表界面
 * 
 */
public final class OtherFilesPage extends BasePage {
    
	private final Context context;
    private final PackageManager packageManager;
    private RelativeLayout otherFileLayout;
    private TextView videosCountView;
    private TextView musicCountView;
    private TextView photoCountView;
    private TextView appCountView;
    private IPMComEvent comEvent = null;
    /**
     * Summary rows from the peer, carried as AppInfo, where each name selects a category. The
     * field is null before a result and after a failed request, which shows all zeros.
     */
    List<AppInfo> files = null;
    private TextView titleView = null;
    private ProgressWheel progressWheel = null;
	private GridView gridView = null;
    private ArrayList<FileEntry> entries = null;
    Handler otherFilesHandler = new OtherFilesHandler(this);

    public OtherFilesPage(Context context, IPMComEvent comEvent) {
    	this.context = context;
    	this.packageManager = context.getPackageManager();
    	this.comEvent = comEvent;
    }

    /**
     * 刷新界面
     */
    final void refreshView() {
    	// Runs for success and failure alike, so the wheel is always replaced by the summary
    	// layout.
    	progressWheel.setVisibility(View.GONE);
    	otherFileLayout.setVisibility(View.VISIBLE);
    	int videosCount = 0;
    	int musicCount = 0;
    	int photosCount = 0;
    	int appCount = 0;
    	long videosCountSize = 0;
    	long musicCountSize = 0;
    	long photosCountSize = 0;
    	long appCountSize = 0;

		// A category absent from the summary stays at zero. If a name repeats, the later row wins,
		// because each match overwrites the values.
		if (files != null) {
			Iterator<AppInfo> iterator = files.iterator();
			while (iterator.hasNext()) {
				AppInfo other = iterator.next();
				if (other.getName().equals("music")) {
					// Counts and sizes are hex text: count "1f" is 31 and size "400" is 1024
					// bytes. Sizes are parsed as long, so totals above the int range fit. A
					// malformed value throws NumberFormatException from here.
					musicCount = Integer.parseInt(other.getCount(), 16);
					musicCountSize = Long.parseLong(other.getSize(), 16);
				}
				if (other.getName().equals("app")) {
					appCount = Integer.parseInt(other.getCount(), 16);
					appCountSize = Long.parseLong(other.getSize(), 16);
				}
				if (other.getName().equals("video")) {
					videosCount = Integer.parseInt(other.getCount(), 16);
					videosCountSize = Long.parseLong(other.getSize(), 16);
				}
				if (other.getName().equals("image")) {
					photosCount = Integer.parseInt(other.getCount(), 16);
					photosCountSize = Long.parseLong(other.getSize(), 16);
				}
			}
		}
    	
    	// Each label is the count followed by the formatted size in brackets, for example 31
    	// followed by the formatted 1024 bytes.
    	videosCountView.setText(videosCount +"("+FileUtils.formatSize(videosCountSize)+")");
    	musicCountView.setText(musicCount +"("+FileUtils.formatSize(musicCountSize)+")");
    	photoCountView.setText(photosCount +"("+FileUtils.formatSize(photosCountSize)+")");
    	appCountView.setText(appCount +"("+FileUtils.formatSize(appCountSize)+")");
    }
    
    @Override
    public final Bitmap getThumbnail(ThumbnailKey key) {
    	// Lists this device's launchable apps first. A null result returns at once and skips the
    	// key fallback below as well.
    	List<ResolveInfo> appInfos = MediaScanner.getLaunchableApps();
        if (appInfos == null) {
        	return null;
        }

        int position = (Integer) key.position;
        // No list of this phone's apps is ever kept here (entries stays null), so no id is known.
        int appIndex = entries != null ? entries.get(position).getMediaId() : -1;

        Drawable drawable = null;
        // Only a non-negative index selects a local app, and it is used directly as a position in
        // the launchable list.
        if (appIndex >= 0) {
            String packageName = appInfos.get(appIndex).activityInfo.packageName;
	        if (packageName != null) {
	            ApplicationInfo app = null;
	            try {
	            	// A package that cannot be found is logged and leaves app null. The method
	            	// then moves on to the key fallback.
	            	app = packageManager.getApplicationInfo(packageName, 0);
	            } catch (PackageManager.NameNotFoundException e) {
	            	e.printStackTrace();
	            }
	            
	            if (app != null) {
	            	drawable = packageManager.getApplicationIcon(app);
	            	if (drawable != null) {
                        // The drawable is drawn into a bitmap, compressed to PNG bytes and decoded
                        // again with downsampling toward 60 by 60, the same target AppListPage
                        // uses.
                        byte[] bytes = BitmapUtils.toPngBytes(BitmapUtils.toBitmap(drawable));
                        return BitmapUtils.decodeSampledBytes(bytes, 60, 60);
                    }
	            }
	        }
        }
        
        if ((key.key != null)) {
            // The key's string form is passed to loadIconBitmap when no local icon was produced.
            return loadIconBitmap(context, String.valueOf(key.key));
        }

        return null;
    }
    
    @Override
    protected final View onCreateView(LayoutInflater inflater, ViewGroup parent) {
    	View view = inflater.inflate(R.layout.net_other_page, parent, false);
    	titleView = (TextView) view.findViewById(R.id.list_view_apk_title);
    	progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
    	otherFileLayout = (RelativeLayout) view.findViewById(R.id.rl_other_file);
    	videosCountView = (TextView) view.findViewById(R.id.tv_other_videos_count);
    	musicCountView = (TextView) view.findViewById(R.id.tv_other_music_count);
    	photoCountView = (TextView) view.findViewById(R.id.tv_other_photo_count);
    	appCountView = (TextView) view.findViewById(R.id.tv_other_app_count);
    	
		// No peer posts 10002, showing zero counts. No summary yet starts the remote summary
		// request, and its callback fills files. An existing summary is shown at once.
		if (comEvent == null) {
    		otherFilesHandler.obtainMessage(10002).sendToTarget();
    	} else if (files == null) {
    		FileShareHandler.getInstance().startSummaryThread(comEvent.getIPMAddress().getInetAddress());
    		FileShareHandler.getInstance().setFileListCallback(new OtherFilesCallback(this));
    	} else {
    		refreshView();
    	}
    	
    	return view;
    }

	@Override
	public final void reload() {
		refresh();
	}

	@Override
	public final int getPlaceholderResId(ThumbnailKey key) {
		// Every key gets the apk drawable as its placeholder.
		return R.drawable.file_apk;
	}
}
