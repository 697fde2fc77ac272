/*
 * Adapter that binds a list of menu objects to row TextViews, each showing a MenuEntry's title
 * with its icon at the start edge. Only MenuEntry items report as enabled and as view type 0; any
 * other object gets type 1. Each time getView binds the row at selectedPosition, that row view
 * goes to the listener set by setRowListener.
 */
package com.drasavik.flashshare.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavik.flashshare.R;

import java.util.List;

public final class MenuAdapter extends BaseAdapter {

	private Context context;
    private List<Object> items;
    
    private RowSelectionListener rowListener;
    
    /**
     * -1 matches no position, so no row is reported until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    
	public MenuAdapter(Context context, List<Object> items) {
		this.context = context;
		this.items = items;
	}
	
    public final void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	public final void setRowListener(RowSelectionListener rowListener) {
		this.rowListener = rowListener;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row instead of treating all rows
		// as clickable.
		return false;
	}

	@Override
	public final boolean isEnabled(int i) {
		return getItem(i) instanceof MenuEntry;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public final long getItemId(int i) {
		return i;
	}

	@Override
    public final int getItemViewType(int i) {
        Object o = getItem(i);
        return o instanceof MenuEntry ? 0 : 1;
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		Object o = getItem(position);
        View v = convertView;
        // A recycled row is rebound as it is; only a missing view causes menu_row_item to be
        // inflated.
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.menu_row_item, parent, false);
        }
        
		TextView tv = (TextView) v;

		tv.setText(((MenuEntry) o).title);
        // From API 17 the icon goes on the start side, so it follows right-to-left layouts; older
        // versions always place it on the left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(((MenuEntry) o).iconRes, 0, 0, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(((MenuEntry) o).iconRes, 0, 0, 0);
        }

		// The position tag is rewritten on every bind, because a recycled view may have shown
		// another position before.
		v.setTag(R.id.mdActiveViewPosition, position);

		// Checked on every bind, so the listener can be called again for the same row whenever the
		// list redraws it.
		if (position == selectedPosition) {
		    rowListener.onRowSelected(v);
		}
        return v;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}
}
