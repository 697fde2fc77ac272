/*
 * PopupWindow that shows a vertical menu of caller-supplied views next to an anchor view. The
 * constructor inflates view_popup_menu, reads item and window sizes from dimension resources, and
 * makes the window focusable and dismissible by outside touches; addMenuItem then appends views to
 * popup_menu_layout. showAtAnchor opens the menu below the anchor, or above it when there is more
 * room above, and applies the padding and background drawable that belong to that direction.
 */
package com.drasavik.flashshare.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.drasavik.flashshare.R;

public class ViewPopupMenu extends PopupWindow {

    private final Context context;
    private final WindowManager windowManager;
    private final LayoutInflater layoutInflater;
    private ViewGroup contentLayout;
    private LinearLayout menuLayout;
    private Resources resources;
    private int screenWidth;
    private int itemWidth;
    private int itemHeight;
    private View anchorView;

    @SuppressWarnings("deprecation")
    public ViewPopupMenu(Context context) {
        super(context);
        this.context = context;
        resources = this.context.getResources();
        windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        // The Context must be an Activity, since the inflater comes from casting it.
        layoutInflater = ((Activity)this.context).getLayoutInflater();
        contentLayout = (ViewGroup)layoutInflater.inflate(R.layout.view_popup_menu, null);
        setContentView(contentLayout);
        itemWidth = resources.getDimensionPixelSize(R.dimen.history_list_pop_window_item_width);
        itemHeight = resources.getDimensionPixelSize(R.dimen.history_list_pop_window_item_height);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.history_list_pop_window_width));
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.history_list_pop_window_height));
        // A non-null background lets touches outside the window dismiss the popup on older
        // platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        menuLayout = (LinearLayout)contentLayout.findViewById(R.id.popup_menu_layout);
    }

    public final void addMenuItem(View v) {
        if(contentLayout != null) {
            menuLayout.addView(v);
        }
    }

    public final void showAtAnchor(View anchor, int offsetX, int offsetY) {
        anchorView = anchor;
        int[] windowLocation = new int[2];
        // Window coordinates place the popup; screen coordinates are compared with the visible
        // display frame to choose a direction.
        anchor.getLocationInWindow(windowLocation);
        int[] screenLocation = new int[2];
        anchor.getLocationOnScreen(screenLocation);
        final Rect rect = new Rect();
        anchor.getWindowVisibleDisplayFrame(rect);
        int rectWidth = rect.right - rect.left;
        // open upward when there is less room below the anchor than above it
        boolean upward = rect.bottom - screenLocation[1] - anchor.getHeight() - offsetY
                    < screenLocation[1] - offsetY - rect.top ? true : false;
        // xoff centres an item-wide menu on the anchor: with itemWidth 200 and an anchor 100 wide,
        // xoff is 50, so the menu starts 50 px left of the anchor.
        int xoff = (itemWidth - anchor.getWidth()) / 2;
        int yoff = anchor.getHeight() / 2;

        int x = windowLocation[0] - xoff + offsetX;
        // Downward, y is measured from the window top: an anchor at 300 and 80 tall gives y = 300
        // + 40 - 20 = 320 before offsetY.
        int y = windowLocation[1] + yoff - 20 + offsetY;
        int gravity = Gravity.TOP | Gravity.LEFT;
        if(upward) {
            // Upward, gravity BOTTOM measures y from the root view's bottom: a root 1000 tall with
            // the anchor at 300 and 80 tall gives 1000 - 300 - 40 - 20 = 640.
            y = anchor.getRootView().getHeight() - windowLocation[1] - yoff - 20 + offsetY;
            gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        showAtLocation(anchor, gravity, x, y);
        if(isShowing()) {
            // measure(0, 0) passes unspecified specs, so the measured width is the content's
            // natural width.
            getContentView().measure(0, 0);
            int width = getContentView().getMeasuredWidth();
            if(x + width > rectWidth) {
                x = x + anchor.getWidth() - anchor.getWidth();
            } else if(x < 0) {
                x += anchor.getWidth();
            }
            // The upward and downward menus use their own padding dimensions and background
            // drawables, applied after the window is shown.
            if(upward) {
                int top = context.getResources().getDimensionPixelSize(R.dimen.pop_menu_padding_top_5);
                int bottom = context.getResources().getDimensionPixelSize(R.dimen.pop_menu_padding_bottom_30);
                menuLayout.setPadding(0, top, 0,
                        bottom);
                menuLayout.setBackgroundResource(R.drawable.history_open_close_bac_down);
            } else {
                int top = context.getResources().getDimensionPixelSize(R.dimen.pop_menu_padding_top_20);
                int bottom = context.getResources().getDimensionPixelSize(
                        R.dimen.pop_menu_padding_bottom_15);

                menuLayout.setPadding(0, top, 0,
                        bottom);
                menuLayout.setBackgroundResource(R.drawable.history_open_close_bac);

            }
        }
    }
}
