/*
 * Grid adapter for ApkPage's app list. It reads apkPage.apps on every call, so a list stored by
 * showApps appears after notifyDataSetChanged. Each cell shows the entry's name and size text and
 * asks the page to load an icon keyed by file path and position.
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

/**
 * Adapter for APK grid view.
 */
final class ApkGridAdapter extends BaseAdapter {
  final ApkPage apkPage;

  private ApkGridAdapter(ApkPage apkPage) {
    this.apkPage = apkPage;
  }

  ApkGridAdapter(ApkPage apkPage, byte b) {
    this(apkPage);
  }

  @Override
  public final int getCount() {
    // A null list, as before the first scan result arrives, shows an empty grid.
    return apkPage.apps == null ? 0 : apkPage.apps.size();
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
    if (convertView == null) {
      // The item layout is inflated only when there is no recycled view; a recycled view's name,
      // size and icon views are overwritten below.
      convertView = RelativeLayout.inflate(apkPage.context, R.layout.flip_item_apk, null);
    }
    FileEntry appEntry = apkPage.apps.get(position);
    if (appEntry != null) {
      TextView nameView = (TextView) convertView.findViewById(R.id.name);
      nameView.setText(appEntry.getName());
      TextView sizeView = (TextView) convertView.findViewById(R.id.size);
      sizeView.setText(appEntry.getSizeText());
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
      // The position goes into the key so ApkPage.getThumbnail can find the same entry in apps
      // again.
      apkPage.loadInto(
          apkPage.context,
          new ThumbnailKey(appEntry.getPath(), Integer
              .valueOf(position)), icon);
    }
    return convertView;
  }
}
