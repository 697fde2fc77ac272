/*
 * CursorAdapter over the history provider that builds each row once in newView and fills it in
 * bindView from the current cursor row. Progress and the state text are derived from the result,
 * downloadSize and filesize columns. The cancel button carries the row's serial and direction in
 * its tag, and the shared onClick uses them to stop the matching task through TransferManager.
 */
package com.drasavik.flashshare.view.transmission;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.util.SizeFormatter;

/**
 * One row a transfer: name, direction and peer, progress, and a cancel button while the transfer
 * runs (result 0). Direction 1 is a receive, any other a send; result 1 succeeded, 2 failed.
 */
final class TransmissionAdapter extends CursorAdapter implements View.OnClickListener {
    private static final String[] PROJECTION = {"_id", "serial", "username", "direction", "result",
            "filename", "downloadSize", "filesize"};

    TransmissionAdapter(Context context) {
        // Flags 0 means the adapter registers no content observer of its own; refreshes come from
        // the Transmission page swapping cursors.
        super(context, query(context), 0);
    }

    static Cursor query(Context context) {
        // No selection and no sort order, so every history row comes back in the provider's
        // default order.
        return context.getContentResolver().query(HistUri.HIST_URI, PROJECTION, null, null, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.transmission_item, parent, false);
        // This adapter is the one listener for every row's cancel button; which task to stop is
        // read from the tag that bindView sets, because rows are recycled.
        row.findViewById(R.id.bt_trans_cancel).setOnClickListener(this);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        String serial = cursor.getString(cursor.getColumnIndex("serial"));
        int direction = cursor.getInt(cursor.getColumnIndex("direction"));
        int result = cursor.getInt(cursor.getColumnIndex("result"));
        long done = cursor.getLong(cursor.getColumnIndex("downloadSize"));
        long size = cursor.getLong(cursor.getColumnIndex("filesize"));
        ((TextView) row.findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("filename")));
        // The from or to string has its {0} replaced by the username. Progress is 100 on success,
        // otherwise done*100/size: 250 of 1000 bytes shows 25, and a zero size shows 0 instead of
        // dividing by zero.
        String peer = context.getString(direction == 1 ? R.string.str_trans_from : R.string.str_trans_to);
        ((TextView) row.findViewById(R.id.tv_trans_peer)).setText(peer.replace("{0}", cursor.getString(cursor.getColumnIndex("username"))));
        ((ProgressBar) row.findViewById(R.id.pb_trans_progress)).setProgress(result == 1 ? 100 : size > 0 ? (int) (done * 100 / size) : 0);
        String state;
        if (result == 1) {
            state = context.getString(R.string.str_trans_done);
        } else if (result == 2) {
            state = context.getString(R.string.str_trans_failed);
        } else {
            // Every result other than 1 or 2, including a running transfer, shows bytes done over
            // the total.
            state = SizeFormatter.formatSize(done) + " / " + SizeFormatter.formatSize(size);
        }
        ((TextView) row.findViewById(R.id.size)).setText(state);
        View cancel = row.findViewById(R.id.bt_trans_cancel);
        cancel.setVisibility(result == 0 ? View.VISIBLE : View.GONE);
        // The tag is reset on every bind, so a recycled row always cancels the transfer it
        // currently shows.
        cancel.setTag(new String[] {serial, "" + direction});
    }

    @Override
    public void onClick(View v) {
        String[] task = (String[]) v.getTag();
        // Direction was stored in the tag as text, so it is compared with the string "1"; any
        // other value stops a send task.
        if (task[1].equals("1")) {
            TransferManager.getInstance().stopRecvTask(task[0]);
        } else {
            TransferManager.getInstance().stopSendTask(task[0]);
        }
    }
}
