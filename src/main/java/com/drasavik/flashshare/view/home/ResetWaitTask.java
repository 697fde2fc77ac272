package com.drasavik.flashshare.view.home;

final class ResetWaitTask implements Runnable {
  final ReceivePage page;

  ResetWaitTask(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void run() {
    // Clearing timeoutPosted lets the next ApCreateTask tick post the connect timeout again.
    page.timeoutPosted = false;
    page.handler.obtainMessage(3, "").sendToTarget();
  }
}
