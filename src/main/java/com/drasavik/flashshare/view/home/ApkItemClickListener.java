/*
 * Click handler for the APK grid: it takes the tapped entry's path from the page's app list, logs
 * it, and passes it with the page's event to sendFile.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.widget.AdapterView;

import com.drasavik.flashshare.log.Logger;

final class ApkItemClickListener implements AdapterView.OnItemClickListener {
  final ApkPage apkPage;

  ApkItemClickListener(ApkPage apkPage) {
    this.apkPage = apkPage;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    String filePath = apkPage.apps.get(position).getPath();
    Logger.log("[sample.dev]onListItemClick sendFile path = " + filePath);
    apkPage.sendFile(apkPage.context, filePath, apkPage.event);
  }
}
