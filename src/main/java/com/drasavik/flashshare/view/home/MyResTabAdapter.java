/*
 * Supplies MyResPage's pager with one page per TabInfo. Each tab's BasePage builds its view with
 * the activity's inflater. The view itself is the pager key: isViewFromObject compares it by
 * identity and destroyItem removes it from the container.
 */
package com.drasavik.flashshare.view.home;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

final class MyResTabAdapter extends PagerAdapter {
	
	final MyResPage page;
	private TabInfo[] tabs = null;

	public MyResTabAdapter(MyResPage page, TabInfo[] tabs) {
		this.page = page;
		this.tabs = tabs;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public final int getCount() {
		// A null tab array gives zero pages, so the pager never asks for a title or an item.
		return tabs == null ? 0 : tabs.length;
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		// The modulo wraps larger positions back into the array, so position 5 with 3 tabs gives
		// tab 2.
		TabInfo tab = tabs[position % tabs.length];
		return page.getActivity().getResources().getString(tab.titleRes);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		BasePage tabPage = tabs[position % tabs.length].page;
		LayoutInflater inflater = page.getActivity().getLayoutInflater();
		// A fresh view is built each time a page is instantiated, because destroyItem removed the
		// previous one from the container.
		View view = tabPage.onCreateView(inflater, container);
		container.addView(view);
		return view;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
