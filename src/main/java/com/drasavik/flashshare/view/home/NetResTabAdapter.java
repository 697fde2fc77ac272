package com.drasavik.flashshare.view.home;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter used to implement the tab view.
 * 
 */
final class NetResTabAdapter extends PagerAdapter {
  /**
   * Parent page, used for its activity's resources and layout inflater.
   */
  final NetResPage page;
  private TabEntry[] tabs = null;

  /**
   * Constructor.
   * 
   * @param page - the parent NetResPage.
   * @param tabs - array of TabEntry objects corresponding to the switchable
   *        sub-pages.
   * 
   * @see TabEntry
   */
  public NetResTabAdapter(NetResPage page, TabEntry[] tabs) {
    this.page = page;
    this.tabs = tabs;
  }

  @Override
  public final void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public final int getCount() {
    // A null tab array gives an empty pager instead of an exception.
    return tabs == null ? 0 : tabs.length;
  }

  @Override
  public final CharSequence getPageTitle(int position) {
    // Positions are wrapped by the tab count, so any position maps onto an existing entry.
    TabEntry tab = tabs[position % tabs.length];
    return page.getActivity().getResources().getString(tab.titleRes);
  }

  @Override
  public final Object instantiateItem(ViewGroup container, int position) {
    TabEntry tab = tabs[position % tabs.length];
    View view = tab.page.onCreateView(page.getActivity().getLayoutInflater(), container);
    // The adapter must add the view to the container itself; the returned view is the page key.
    container.addView(view);
    return view;
  }

  @Override
  public final boolean isViewFromObject(View view, Object object) {
    // The key from instantiateItem is the view itself, so identity comparison is enough, and
    // destroyItem can cast it back.
    return view == object;
  }
}
