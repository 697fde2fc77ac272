/*
 * Base activity that attaches a menu drawer holding a header with a model string and five fixed
 * entries, and leaves the drawer side and the reaction to a chosen entry to subclasses. The
 * selected position lives in selectedPosition. It is restored from saved state in onCreate, saved
 * again in onSaveInstanceState, and pushed by selectItem to both the drawer's active view and the
 * adapter before the subclass hears of it. Item clicks go to a ListItemClickListener built around
 * this activity, and the adapter gets this activity as its row listener. Each resume sends a
 * screen view for the concrete class to the analytics tracker.
 */
package com.drasavik.flashshare.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.ralnotor.base.base.HttpCommonUtil;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public abstract class BaseListActivity extends FragmentActivity implements RowSelectionListener {
    private static final String selectedKey = BaseListActivity.class.getName();
    protected MenuDrawer menuDrawer;
    protected MenuAdapter menuAdapter;
    protected ListView listView;
    
	@Override
	public final void onRowSelected(View v) { 
		// Highlights the given view as active at the stored position without changing the
		// selection.
		menuDrawer.setActiveView(v, selectedPosition);
	}
	protected abstract Position getDrawerPosition();
	/**
	 * The position is stored first so the drawer and adapter highlight it before the subclass
	 * receives the entry and the reselect flag.
	 */
	protected final void selectItem(View v,int position, boolean reselect) {
		selectedPosition = position;
		menuDrawer.setActiveView(v, selectedPosition);
		menuAdapter.setSelectedPosition(position);
		
	    MenuEntry me = (MenuEntry) menuAdapter.getItem(position);
		onItemSelected(me, reselect);
	}
	
	protected abstract void onItemSelected(MenuEntry entry, boolean reselect);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored before the adapter is built so the highlight survives recreation; without
			// saved state it stays 0.
			selectedPosition = savedInstanceState.getInt(selectedKey);
		}

		menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, this.getDrawerPosition());
		menuItems = new ArrayList<Object>();
        // Entries are added in this order, so their list indexes are home 0, history 1, feedback
        // 2, help 3 and invite friends 4.
        menuItems.add(new MenuEntry(getResources().getString(R.string.str_flashare), R.drawable.ic_flashare,"pageHomeTag"));
        menuItems.add(new MenuEntry(this.getResources().getString(R.string.str_history), R.drawable.ic_history,"pageTransmissionQueueTag"));
        menuItems.add(new MenuEntry(this.getResources().getString(R.string.str_feedback), R.drawable.ic_feedback,"pageAboutTag"));
        menuItems.add(new MenuEntry(this.getResources().getString(R.string.str_help), R.drawable.ic_help,"pageHelpTag"));
        menuItems.add(new MenuEntry(this.getResources().getString(R.string.str_invite_friends), R.drawable.ic_invite_friends,"pageQuitTag"));

		listView = new ListView(this);
		listView.setDivider(ContextCompat.getDrawable(getApplicationContext(), R.drawable.side_menu_line));
		listView.setDividerHeight(1);
		View listhead = LayoutInflater.from(this).inflate(R.layout.menu_list_head, null);
		modelTextView = (TextView) listhead.findViewById(R.id.tv_menu_model);
		modelTextView.setText(HttpCommonUtil.getInstance().getHstype());
		// Added as non-selectable, with header dividers off so no line is drawn below it.
		listView.addHeaderView(listhead, null, false);
		listView.setHeaderDividersEnabled(false);
		menuAdapter = new MenuAdapter(this, menuItems);
		menuAdapter.setRowListener(this);
		menuAdapter.setSelectedPosition(selectedPosition);
		
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(itemClickListener);
		menuDrawer.setMenuView(listView);
		
		// The cast requires the application to be FlashShareApplication; onResume uses the tracker
		// set here.
		tracker = ((FlashShareApplication) getApplication()).getTracker();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Naming the screen after the runtime subclass reports each concrete activity separately.
		tracker.setScreenName(this.getClass().getName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(selectedKey, selectedPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
    
    private int selectedPosition = 0;
    private TextView modelTextView;
    private Tracker tracker;
    
    protected List<Object> menuItems = null;
    
    private AdapterView.OnItemClickListener itemClickListener = new ListItemClickListener(this);
}
