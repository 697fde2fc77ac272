/*
 * Back button handler for the receive page: it stops receiving, replaces the fragment with a new
 * HomePage for the page's remote address, and commits the pending transaction.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class ReceivePageBackListener implements View.OnClickListener {
  final ReceivePage page;

  ReceivePageBackListener(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void onClick(View v) {
    page.stopReceiving();
    HomePage homePage = HomePage.newInstance(page.remoteAddr);
    page.activity.replaceFragment(homePage, page.remoteAddr);
    page.activity.commitPendingTransaction();
  }
}
