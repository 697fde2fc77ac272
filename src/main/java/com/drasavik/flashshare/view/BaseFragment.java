package com.drasavik.flashshare.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Base of the drawer's pages. Messages sent to handler reach the page's handleMessage on the main
 * thread.
 */
public abstract class BaseFragment extends Fragment {
    public Handler handler = new FragmentMessageHandler(this);
    protected String currentPageName = null;
    protected String pageTag = null;

    final void dispatchMessage(Message msg) {
        handleMessage(msg);
    }

    protected abstract void handleMessage(Message msg);
}
