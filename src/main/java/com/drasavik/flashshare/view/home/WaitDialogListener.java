/*
 * Click handler that shows a cancelable, indeterminate "Please wait..." dialog, stores it on the
 * page, and then calls onConnectResult.
 */
package com.drasavik.flashshare.view.home;

import android.app.ProgressDialog;
import android.view.View;

final class WaitDialogListener implements View.OnClickListener {
  final ReceivePage page;

  WaitDialogListener(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void onClick(View view) {
    page.progressDialog = ProgressDialog.show(page.activity, "", "Please wait...", true);
    page.progressDialog.setCancelable(true);
    page.onConnectResult();
  }
}
