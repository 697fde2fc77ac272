/*
 * Handler that routes every message it receives to the given BaseFragment's dispatchMessage, then
 * to the default Handler processing.
 */
package com.drasavik.flashshare.view;

import android.os.Handler;
import android.os.Message;

final class FragmentMessageHandler extends Handler {

    final BaseFragment fragment;

    FragmentMessageHandler(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message msg) {
        fragment.dispatchMessage(msg);
        super.handleMessage(msg);
    }
}
