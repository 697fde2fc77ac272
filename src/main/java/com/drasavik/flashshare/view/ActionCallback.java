/*
 * Single no-argument callback that other code runs when an action fires.
 */
package com.drasavik.flashshare.view;

public interface ActionCallback {

    void onAction();
}
