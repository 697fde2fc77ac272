/*
 * Callback that receives a boolean on/off state when something toggles.
 */
package com.drasavik.flashshare.view;

public interface ToggleCallback {

    void onToggle(boolean toggled);
}
