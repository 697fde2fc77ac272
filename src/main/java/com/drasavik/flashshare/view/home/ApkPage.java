/*
 * Page that shows apps in a grid. onCreateView inflates the views and either starts a background
 * app scan or shows a list kept from an earlier view. The scan result comes back through the
 * handler to showApps, which stores it, swaps the progress wheel for the grid and title, and
 * refreshes the adapter. getThumbnail maps a grid position to its entry and, through the entry's
 * media id, to a launchable app's package icon.
 */
package com.drasavik.flashshare.view.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.util.BitmapUtils;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the "APK" tab in homepage.
 * 
 */
public final class ApkPage extends BasePage {

  IPMComEvent event = null;
  private TextView titleView = null;
  private ProgressWheel progress = null;
  private GridView grid = null;
  private ApkGridAdapter adapter = null;
  /**
   * Null until the first scan result is stored; onCreateView checks it to decide whether to scan
   * again.
   */
  ArrayList<FileEntry> apps = null;
  final Context context;

  private final PackageManager packageManager;

  public ApkPage(Context context, IPMComEvent event) {
    this.context = context;
    packageManager = context.getPackageManager();
    this.event = event;
  }

  void showApps(ArrayList<FileEntry> items) {
    apps = items;
    titleView.setVisibility(View.VISIBLE);
    grid.setVisibility(View.VISIBLE);
    progress.setVisibility(View.GONE);
    // The title is the app label followed by the count in brackets, e.g. 12 apps give the label
    // plus "(12)"; a null list gives "(0)".
    String str = new StringBuilder().append(context.getResources().getString(R.string.str_app))
        .append("(").append(items != null ? items.size() : 0).append(")").toString();
    titleView.setText(str);
    adapter.notifyDataSetChanged();
  }

  @Override
  public final Bitmap getThumbnail(ThumbnailKey key) {
    Bitmap bmp = null;
    List<ResolveInfo> launchableApps = MediaScanner.getLaunchableApps();
    // With no launchable app list, no icon is built and null is returned.
    if (launchableApps == null) {
      bmp = null;
    } else {
      // The key's position is the grid index that ApkGridAdapter put in it.
      int index = ((Integer) key.position).intValue();
      FileEntry app = apps.get(index);
      int appId = app.getMediaId();
      // The media id is used as an index into the launchable app list; a negative id skips to the
      // path-based icon below.
      if (appId >= 0) {
        ResolveInfo res = launchableApps.get(appId);
        String packageName = res.activityInfo.packageName;
        if (packageName != null) {
          ApplicationInfo appInfo = null;
          try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
          if (appInfo != null) {
            Drawable iconDrawable = packageManager.getApplicationIcon(appInfo);
            if (iconDrawable != null) {
              Bitmap iconBitmap = BitmapUtils.toBitmap(iconDrawable);
              // The icon drawable is turned into a bitmap, encoded as PNG, then decoded again
              // sampled against 60 by 60.
              return BitmapUtils.decodeSampledBytes(BitmapUtils.toPngBytes(iconBitmap), 60, 60);
            }
          }
        }
      }
      // Reached when no package icon was returned; the icon is then loaded from the key's path
      // through loadIconBitmap.
      bmp = key.key != null ? loadIconBitmap(context, key.key.toString()) : null;
    }
    return bmp;

  }

  @Override
  protected final View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.res_apk_page, container, false);
    titleView = (TextView) view.findViewById(R.id.list_view_apk_title);
    progress = (ProgressWheel) view.findViewById(R.id.progress_wheel);
    grid = (GridView) view.findViewById(R.id.flip_list_view_apk);
    adapter = new ApkGridAdapter(this, (byte) 0);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new ApkItemClickListener(this));
    // Only a page with no stored list scans; a later view creation shows the stored apps at once.
    if (apps == null) {
      BackgroundTasks.execute(new ApkLoadTask(this));
    } else {
      showApps(apps);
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
