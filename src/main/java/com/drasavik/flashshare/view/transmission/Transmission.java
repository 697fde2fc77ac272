/*
 * Fragment page that lists transfer history through TransmissionAdapter and keeps it current.
 * onCreateView registers TransmissionObserver on the history URI; the observer sends message 1 to
 * the page's handler, and handleMessage swaps in a freshly queried cursor. onDestroyView
 * unregisters the observer and clears the cursor. The back button toggles the side menu drawer
 * instead of leaving the page.
 */
package com.drasavik.flashshare.view.transmission;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;

/**
 * Transmission queue: every transfer in the history provider, newest first, with its progress. A
 * change in the provider reloads the list.
 */
public class Transmission extends BaseFragment implements View.OnClickListener {
    SildeActivity activity = null;
    private TransmissionAdapter adapter = null;
    private TransmissionObserver observer = new TransmissionObserver(this);

    public static Transmission newInstance(String pageTag) {
        Transmission page = new Transmission();
        page.pageTag = pageTag;
        return page;
    }

    @Override
    protected final void handleMessage(Message msg) {
        // what 1: the history changed.
        if (msg.what == 1 && adapter != null) {
            // CursorAdapter.changeCursor closes the previous cursor, so each reload releases the
            // old query. The adapter null check drops messages that arrive after onDestroyView.
            adapter.changeCursor(TransmissionAdapter.query(activity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity fragmentActivity = getActivity();
        // Only a SildeActivity host is supported: with any other host no view is built, nothing is
        // registered and adapter stays null, so onDestroyView skips its cleanup.
        if (!(fragmentActivity instanceof SildeActivity)) {
            return null;
        }
        activity = (SildeActivity) fragmentActivity;
        View view = inflater.inflate(R.layout.transmission_page, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.str_history);
        Button back = (Button) view.findViewById(R.id.bt_back);
        back.setBackgroundResource(R.drawable.menu_button_drawable);
        back.setOnClickListener(this);
        adapter = new TransmissionAdapter(activity);
        ((ListView) view.findViewById(R.id.lv_transmission)).setAdapter(adapter);
        // Registered with descendants set to true, so a change to any URI under the history URI
        // also triggers a reload.
        activity.getContentResolver().registerContentObserver(HistUri.HIST_URI, true, observer);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter doubles as the registration flag, because it is set just before the observer is
        // registered. changeCursor(null) then closes the last cursor.
        if (adapter != null) {
            activity.getContentResolver().unregisterContentObserver(observer);
            adapter.changeCursor(null);
            adapter = null;
        }
    }

    @Override
    public void onClick(View v) {
        activity.getMenuDrawer().toggleMenu();
    }
}
