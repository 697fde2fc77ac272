/*
 * Shows a peer's shared apps in a grid, with a progress wheel until a result arrives. onCreateView
 * builds the views and then takes one of three paths. With no peer it posts a failure; with no
 * list yet it starts the remote request and registers AppListCallback; with a list already loaded
 * it redraws at once. The callback stores apps and posts to AppListHandler, which calls
 * refreshView. AppGridAdapter and getThumbnail both read the shared apps field, indexed by
 * ThumbnailKey positions. Use create so that context and iconLoader are set before the view is
 * built.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.List;

/**
 * 应用列表界面
 * 
 */
public final class AppListPage extends BasePage implements ThumbnailProvider {
    
	Context context;
    private PackageManager packageManager;
    private IPMComEvent comEvent = null;
    ImageLoader iconLoader = null;
    private TextView titleView = null;
    private ProgressWheel progressWheel = null;
    private GridView gridView = null;
    private AppGridAdapter appAdapter = null;
    /**
     * Written by AppListCallback and read by the adapter. While it is null, the page shows zero
     * apps.
     */
    List<AppInfo> apps = null;
    Handler appListHandler = new AppListHandler(this);

    public static AppListPage create(Context context, IPMComEvent comEvent) {
		AppListPage page = new AppListPage();
		page.context = context;
		page.packageManager = context.getPackageManager();
		page.comEvent = comEvent;
		page.iconLoader = new ImageLoader(page);
		return page;
    }
    
    /**
     * 刷新界面
     */
    final void refreshView() {
    	// Runs after success and after failure alike, so the loading state always ends once a
    	// result message is handled.
    	titleView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);

        // The title becomes the str_app text followed by "(12)" when twelve apps arrived, or "(0)"
        // with no list.
        int count = apps != null ? apps.size() : 0;
        String text = new StringBuilder().append(context.getResources().getString(R.string.str_app))
                .append("(").append(count).append(")").toString();
    	titleView.setText(text);
    	appAdapter.notifyDataSetChanged();
    }
    
    @Override
    public final Bitmap getThumbnail(ThumbnailKey key) {
    	// The position is the one AppGridAdapter.getView put into the key.
    	int position = (Integer) key.position;
    	AppInfo app = null;

    	// A position at or past the end of the current list yields no app, and so no bitmap.
    	if (apps != null && position < apps.size()) {
    		app = apps.get(position);
    	}

    	if (app == null) {
        	return null;
        }

        // The app's file is decoded with downsampling toward a 60 by 60 target.
        return BitmapUtils.decodeSampledFile(app.getPath(), 60, 60);
    }
    
    @Override
    protected final View onCreateView(LayoutInflater inflater, ViewGroup parent) {
    	View view = inflater.inflate(R.layout.res_apk_page, parent, false);
    	titleView = (TextView) view.findViewById(R.id.list_view_apk_title);
    	progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
    	gridView = (GridView) view.findViewById(R.id.flip_list_view_apk);
    	appAdapter = new AppGridAdapter(this);
    	gridView.setAdapter(appAdapter);
    	
    	// Without a peer, the failure message leads to refreshView, which shows an empty grid with
    	// a zero count.
    	if (comEvent == null) {
    		appListHandler.obtainMessage(10002).sendToTarget();
    	} else if (apps == null) {
    		// When no list is loaded, the request goes to the peer's address and AppListCallback
    		// is registered to receive the result.
    		FileShareHandler.getInstance().startListThread(comEvent.getIPMAddress().getInetAddress());
    		FileShareHandler.getInstance().setAppListCallback(new AppListCallback(this));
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
		return R.drawable.file_apk;
	}
}
