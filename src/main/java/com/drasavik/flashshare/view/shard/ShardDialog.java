/*
 * Bottom-anchored, full-width dialog that routes every option tap through one click handler, which
 * matches the tapped view's id against a fixed id array and reports that entry's 1-based index.
 */
package com.drasavik.flashshare.view.shard;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.drasavik.flashshare.R;

/**
 * Invite dialog with the five ways to share the app. A pick is passed to the option listener and
 * closes the dialog.
 */
public class ShardDialog extends Dialog implements View.OnClickListener {
    /**
     * The order of this array sets the option numbers given to the listener: index 0 reports 1, so
     * the QR entry at index 2 reports 3.
     */
    private static final int[] OPTION_IDS = {R.id.tv_share_sms, R.id.tv_share_bluetooth,
            R.id.tv_share_qr, R.id.tv_share_facebook, R.id.tv_share_more};
    private ShareOptionListener optionListener = null;

    public ShardDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.shard_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int id : OPTION_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public final void setOptionListener(ShareOptionListener listener) {
        this.optionListener = listener;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < OPTION_IDS.length; i++) {
            if (OPTION_IDS[i] == v.getId() && optionListener != null) {
                optionListener.onOptionSelected(i + 1);
            }
        }
        // dismiss runs on every click, even when no listener is set or the id matches no entry.
        dismiss();
    }
}
