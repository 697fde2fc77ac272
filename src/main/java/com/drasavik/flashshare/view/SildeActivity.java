/*
 * Main screen that hosts the app's pages as fragments inside a left-side MenuDrawer and switches
 * among them from the drawer list. Each page is found by its tag in the FragmentManager or created
 * on first use; a switch detaches the current page and adds or attaches the new one through one
 * shared pending transaction, which stays open until commitPendingTransaction runs.
 * mCurrentFragmentTag tracks the shown page and survives recreation through the saved state. On
 * first run it also replaces the launcher shortcut; FlashControl is started in onCreate and
 * stopped, along with FlashShareService, in onDestroy. Back presses close the drawer, return to
 * the home page, or need a second press before exiting.
 */
package com.drasavik.flashshare.view;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.facebook.share.widget.ShareDialog;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.control.FlashShareService;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.view.about.About;
import com.drasavik.flashshare.view.help.Help;
import com.drasavik.flashshare.view.home.HomePage;
import com.drasavik.flashshare.view.home.SendingPage;
import com.drasavik.flashshare.view.shard.ShardDialog;
import com.drasavik.flashshare.view.transmission.Transmission;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class SildeActivity extends BaseListActivity {
    private static final String CLASS_NAME = SildeActivity.class.getName();
    /**
     * Tag of the page currently shown; saved in onSaveInstanceState under CLASS_NAME and read back
     * in onCreate after recreation.
     */
    private String mCurrentFragmentTag;
    private FragmentManager fragmentManager;
    /**
     * Pending transaction shared by the fragment helpers; null means none is open.
     * ensureTransaction opens it and commitPendingTransaction commits and clears it.
     */
    private FragmentTransaction transaction;
    /**
     * Created along with the activity, so tasks posted to it run on the thread that built the
     * activity; used for the back-press delay.
     */
    protected Handler handler = new Handler();
    /**
     * Set by the first back press on the home page; a second press while it is still set goes on
     * to the exit path.
     */
    boolean backPressedOnce;
    /**
     * Posted 1500 ms after the first back press and removed from the handler when the second press
     * arrives.
     */
    private Runnable backPressResetTask;
    /**
     * Receives the results forwarded in onActivityResult, which lets the share dialog report
     * through the callback registered in onCreate.
     */
    com.facebook.CallbackManager facebookCallbackManager;
    ShareDialog shareDialog;

    @Override
    protected final Position getDrawerPosition() {
        return Position.LEFT;
    }

    @Override
    protected final void onItemSelected(MenuEntry item, boolean fromUser) {
        // The entry tagged pageQuitTag opens the share dialog instead of switching pages, and
        // returns before mCurrentFragmentTag changes.
        if (item.tag.equals("pageQuitTag")) {
            menuDrawer.toggleMenu();
            showShardDialog();
            return;
        }
        // Choosing home again while home is already shown and FlashControl has a selected name
        // asks for confirmation; CancelHomeAction and ShowHomeAction handle the two answers.
        if (mCurrentFragmentTag != null && mCurrentFragmentTag.equals(item.tag) && item.tag.equals("pageHomeTag") && FlashControl.getInstance().hasSelectedName()) {
            // The message depends on whether any transfer task is unfinished.
            int messageRes;
            TransferManager.getInstance();
            if (TransferManager.countUnfinishedTasks() > 0) {
                messageRes = R.string.str_goto_home_page_1;
            } else {
                messageRes = R.string.str_goto_home_page_2;
            }
            new FlashAlertDialog(this).setMessage(getResources().getString(messageRes)).setRejectText(getResources().getString(R.string.str_cancel)).setRejectCallback(new CancelHomeAction(this)).setAgreeText(getResources().getString(R.string.str_ok)).setAgreeCallback(new ShowHomeAction(this)).show();
        } else {
            Logger.log("[sample.dev] onMenuItemClicked mCurrentFragmentTag = " + mCurrentFragmentTag);
            // Only a different page triggers a switch; picking the page already shown leaves the
            // fragments alone. The detach and add are queued in the pending transaction, not
            // committed here.
            if (mCurrentFragmentTag != null && !mCurrentFragmentTag.equals(item.tag)) {
                if (mCurrentFragmentTag != null) {
                    // Detaching keeps the old page registered in the FragmentManager under its
                    // tag, so a later findOrCreateFragment returns the same instance for
                    // reattaching.
                    detachFragment(findOrCreateFragment(mCurrentFragmentTag));
                }
                addOrAttachFragment(this.menuDrawer.getContentContainer().getId(), findOrCreateFragment(item.tag), item.tag);
            }
        }
        // Updated on every path except the quit entry, including right after the confirmation
        // dialog is shown and before the user answers.
        mCurrentFragmentTag = item.tag;
        this.menuDrawer.closeMenu(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.recordAnalytics(null, "flashShareStart");
        // Started on every creation of the activity; onDestroy stops it again.
        FlashControl.getInstance().start();
        SharedPreferences prefer = getSharedPreferences("share",Context.MODE_PRIVATE);
        // The default of true applies when the key is absent, so the first launch with fresh
        // preferences takes the first-run branch.
        boolean isFirstStart = prefer.getBoolean("isFirstRun", true);

        SharedPreferences.Editor editor = prefer.edit();
        if (isFirstStart) {
            Logger.log("isFirstStart debug 第一次运行");
            editor.putBoolean("isFirstRun", false);
            // commit writes synchronously, so the flag is stored before the shortcut work below
            // begins.
            editor.commit();
        } else {
            Logger.log("isFirstStart debug 不是第一次运行");
        }
        if (isFirstStart) {
            AppUtils.enabled=true;
            String appName = getString(R.string.app_name);
            String[] sName = {appName};
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // Any shortcut with this name is removed first; hasShortcut then decides whether a new
            // one is requested.
            removeShortcut(sName);
            // The loop runs exactly once, for the single name in sName.
            for (int k = 0; k <= 0; k++) {
                String tName = sName[k];
                if (hasShortcut(tName)) {
                    System.out.println("桌面上已经有快捷方式：" + tName + " 不再创建.");
                } else {
                    intent.putExtra("android.intent.extra.shortcut.NAME", tName);
                    // A duplicate value of false asks the launcher not to add a second shortcut
                    // with the same name.
                    intent.putExtra("duplicate", false);
                    Intent it = new Intent("android.intent.action.MAIN");
                    it.putExtra("tName", tName);
                    // Full class name, built from the package name and the local name. For this
                    // activity that gives "com.drasavik.flashshare.view.SildeActivity".
                    String tClass = this.getPackageName() + "." + this.getLocalClassName();
                    it.setClassName(this.getPackageName(), tClass);
                    // CLEAR_TOP brings a running instance forward and closes activities above it,
                    // instead of starting another copy on top.
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("android.intent.extra.shortcut.INTENT", it);
                    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconRes);
                    // The shortcut is requested by broadcast; the launcher that receives it does
                    // the creating.
                    this.sendBroadcast(intent);
                }
            }
        }

        fragmentManager = getSupportFragmentManager();
        // After recreation only the tag is restored; the FragmentManager has already brought back
        // the fragments, so none are added here.
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString(CLASS_NAME);
        } else {
            // On a fresh start the first adapter item is the start page, so it must be a MenuEntry
            // for this cast to succeed.
            MenuEntry startItem = (MenuEntry) menuAdapter.getItem(0);
            mCurrentFragmentTag = startItem.tag;
            addOrAttachFragment(this.menuDrawer.getContentContainer().getId(), findOrCreateFragment(mCurrentFragmentTag), mCurrentFragmentTag);
            // Committed right away so the start page appears without waiting for a menu selection.
            commitPendingTransaction();
        }
        this.menuDrawer.setOnDrawerStateChangeListener(new MenuStateListener(this));
        // Built once here; onBackPressed posts and removes this same instance.
        backPressResetTask = new ClearFlagRunnable(this);
        this.facebookCallbackManager = com.facebook.CallbackManager.Factory.create();
        this.shareDialog = new ShareDialog(this);
        // The result callback is tied to the same manager that onActivityResult feeds.
        shareDialog.registerCallback(facebookCallbackManager,new ShareResultCallback(this));
    }

    /**
     * Returns the fragment already registered under the tag, or a new page for the four known
     * tags; any other tag, including pageQuitTag, gives null, which the add and detach helpers
     * ignore.
     */
    private Fragment findOrCreateFragment(String fragmentTag) {
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            if (fragmentTag.equals("pageHomeTag")) {
                fragment = HomePage.newInstance(fragmentTag);
            } else if (fragmentTag.equals("pageTransmissionQueueTag")) {
                fragment = Transmission.newInstance(fragmentTag);
            } else if (fragmentTag.equals("pageHelpTag")) {
                fragment = Help.newInstance(fragmentTag);
            } else if (fragmentTag.equals("pageAboutTag")) {
                fragment = About.newInstance(fragmentTag);
            }
        }
        return fragment;
    }

    /**
     * Attaches a detached fragment or adds a new one into the container under its tag; a fragment
     * that is already attached, or null, changes nothing. The work is only queued in the pending
     * transaction.
     */
    private void addOrAttachFragment(int containerViewId, Fragment fragment, String fragmentTag) {
        if (fragment != null) {
            if (fragment.isDetached()) {
                ensureTransaction();
                transaction.attach(fragment);
            } else if (!fragment.isAdded()) {
                ensureTransaction();
                transaction.add(containerViewId, fragment, fragmentTag);
            }
        }
    }

    /**
     * Queues a detach unless the fragment is null or already detached; nothing is committed here.
     */
    private void detachFragment(Fragment fragment) {
        if (fragment != null && !fragment.isDetached()) {
            ensureTransaction();
            transaction.detach(fragment);
        }
    }

    public final MenuDrawer getMenuDrawer() {
        return menuDrawer;
    }

    /**
     * Like addOrAttachFragment, but replaces whatever occupies the drawer's content container; a
     * detached fragment is passed without a tag, and a fragment that is already added changes
     * nothing.
     */
    public final void replaceFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            int containerViewId = this.menuDrawer.getContentContainer().getId();
            if (fragment.isDetached()) {
                ensureTransaction();
                transaction.replace(containerViewId, fragment);
            } else if (!fragment.isAdded()) {
                ensureTransaction();
                transaction.replace(containerViewId, fragment, tag);
            }
        }
    }

    /**
     * Broadcasts an uninstall request whose name and launch intent are built the same way as the
     * install request in onCreate, so both describe the same shortcut.
     */
    private void removeShortcut(String[] sName) {
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        for (int k = 0; k <= 0; k++) {
            String tName = sName[k];
            intent.putExtra("android.intent.extra.shortcut.NAME", tName);
            Intent it = new Intent("android.intent.action.MAIN");
            it.putExtra("tName", tName);
            String tClass = this.getPackageName() + "." + this.getLocalClassName();
            it.setClassName(this.getPackageName(), tClass);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("android.intent.extra.shortcut.INTENT", it);
            this.sendBroadcast(intent);
        }
    }

    /**
     * Finds an installed provider guarded by one of the two launcher settings permissions, then
     * queries its favorites table for rows with this title. Any exception thrown during the lookup
     * or the query makes the result false.
     */
    private boolean hasShortcut(String title) {
        boolean result = false;
        String uriStr = null;
        String writePermission = "com.android.launcher.permission.WRITE_SETTINGS";
        String readPermission = "com.android.launcher.permission.READ_SETTINGS";
        try {
            // Look for the launcher provider guarded by either permission, in this order
            for (String permission : new String[]{writePermission, readPermission}) {
                uriStr = null;
                if (permission != null) {
                    final List<PackageInfo> packInfos = getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
                    if (packInfos != null) {
                        search:
                        for (PackageInfo pInfo : packInfos) {
                            ProviderInfo[] providers = pInfo.providers;
                            if (providers != null) {
                                for (ProviderInfo provider : providers) {
                                    if (permission.equals(provider.readPermission)
                                            || permission.equals(provider.writePermission)) {
                                        uriStr = provider.authority;
                                        // The labelled break leaves both inner loops at the first
                                        // matching provider across all packages.
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                }
                if (uriStr != null) {
                    System.out.println("AUTHORITY: " + uriStr);
                    // Stops at the first permission that yields an authority, so the read
                    // permission is searched only when the write permission finds none.
                    break;
                }
            }
            Uri uri = Uri.parse("content://" + uriStr + "/favorites?notify=true");
            ContentResolver resolver = this.getContentResolver();
            Cursor cursor = resolver.query(uri, new String[]{"title", "iconResource"}, "title=?", new String[]{title}, null);
            // One or more matching rows means a shortcut with this title is already present.
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            // The cursor is closed whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens a fade-transition transaction only when none is pending, so several helper calls
     * collect into one transaction.
     */
    private FragmentTransaction ensureTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return transaction;
    }

    /**
     * Commits and clears the pending transaction only when it holds operations; an empty one stays
     * open for later helpers. commitAllowingStateLoss avoids an exception after the state is
     * saved, but such a change can be lost on restore.
     */
    public final void commitPendingTransaction() {
        if (transaction != null && !transaction.isEmpty()) {
            transaction.commitAllowingStateLoss();
            transaction = null;
        }
    }

    /**
     * Switches to the transmission page unless it is already shown or no page is tracked; the
     * switch stays in the pending transaction.
     */
    public final void showTransmissionQueue() {
        if (mCurrentFragmentTag != null && !mCurrentFragmentTag.equals("pageTransmissionQueueTag")) {
            if (mCurrentFragmentTag != null) {
                detachFragment(findOrCreateFragment(mCurrentFragmentTag));
            }
            addOrAttachFragment(this.menuDrawer.getContentContainer().getId(), findOrCreateFragment("pageTransmissionQueueTag"), "pageTransmissionQueueTag");
            mCurrentFragmentTag = "pageTransmissionQueueTag";
            this.menuDrawer.openMenu(false);
            this.menuDrawer.closeMenu(false);
        }
    }

    public final void showShardDialog() {
        // ShareOptionsListener receives whichever option the user picks in the dialog.
        final ShardDialog dialog = new ShardDialog(this);
        dialog.setOptionListener(new ShareOptionsListener(this));
        dialog.show();
    }

    /**
     * Starts a plain-text ACTION_SEND carrying the str_shared_more_text message for another app to
     * handle.
     */
    public final void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.str_shared_more_text));
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }
    /**
     * Stops receiving in FlashControl before finishing the activity.
     */
    final void exitApp() {
        FlashControl.getInstance().stopReceiving();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here lets the share dialog's result reach ShareResultCallback.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean tipToQuit;
        // 8: drawer fully open
        if (this.menuDrawer.getDrawerState() == MenuDrawer.STATE_OPEN) {
            // An open drawer only closes; no page change or exit happens on this press.
            this.menuDrawer.toggleMenu();
        } else {
            Logger.log("[sample.dev] onBackPressed mCurrentFragmentTag = " + mCurrentFragmentTag);
            // Any page other than home first returns to home, reusing the detached home fragment
            // through the pending transaction.
            if (!mCurrentFragmentTag.equals("pageHomeTag")) {
                if (mCurrentFragmentTag != null) {
                    detachFragment(findOrCreateFragment(mCurrentFragmentTag));
                }
                addOrAttachFragment(this.menuDrawer.getContentContainer().getId(), findOrCreateFragment("pageHomeTag"), "pageHomeTag");
                mCurrentFragmentTag = "pageHomeTag";
                this.menuDrawer.openMenu(false);
                this.menuDrawer.closeMenu(false);
            } else {
                // The fragment under pageHomeTag can be another page put there by replaceFragment,
                // such as SendingPage, so its type decides what back does.
                Fragment frg = fragmentManager.findFragmentByTag("pageHomeTag");
                if (!(frg instanceof HomePage)) {
                    // With a selected name the user must confirm leaving; otherwise any active
                    // sending stops, a new HomePage replaces the current fragment, and the change
                    // is committed at once.
                    if (FlashControl.getInstance().hasSelectedName()) {
                        int messageRes;
                        TransferManager.getInstance();
                        if (TransferManager.countUnfinishedTasks() > 0) {
                            messageRes = R.string.str_goto_home_page_1;
                        } else {
                            messageRes = R.string.str_goto_home_page_2;
                        }
                        new FlashAlertDialog(this).setMessage(getResources().getString(messageRes)).setRejectText(getResources().getString(R.string.str_cancel)).setRejectCallback(new CancelHomeAction(this)).setAgreeText(getResources().getString(R.string.str_ok)).setAgreeCallback(new ShowHomeAction(this)).show();
                    } else {
                        if (frg instanceof SendingPage && SendingPage.getInstance() != null) {
                            SendingPage.getInstance().stopSending();
                        }
                        replaceFragment(HomePage.newInstance("pageHomeTag"), "pageHomeTag");
                        commitPendingTransaction();
                    }
                } else if (HomePage.getInstance() == null || HomePage.getInstance().handleBackPress()) {
                    // Reached when the fragment under pageHomeTag is a HomePage and either no
                    // instance exists or its handleBackPress returns true.
                    if (!backPressedOnce) {
                        // First press: show a hint and post the reset task to run 1500 ms later.
                        backPressedOnce = true;
                        Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
                        handler.postDelayed(backPressResetTask, 1500);
                    } else {
                        if (backPressResetTask != null) {
                            // The second press cancels the pending reset before choosing how to
                            // exit.
                            handler.removeCallbacks(backPressResetTask);
                        }
                        TransferManager.getInstance();
                        // With unfinished tasks, exit is left to the dialog callbacks. Otherwise
                        // the app stops and exits right away.
                        if (TransferManager.countUnfinishedTasks() > 0) {
                            tipToQuit = true;
                        } else {
                            tipToQuit = false;
                        }
                        if (tipToQuit) {
                            // With the dialog shown, ExitAppAction and CancelExitAction decide
                            // what happens; nothing more runs here.
                            new FlashAlertDialog(this).setMessage(getResources().getString(R.string.str_back_ask)).setRejectText(getResources().getString(R.string.str_cancel)).setRejectCallback(new CancelExitAction(this)).setAgreeText(getResources().getString(R.string.str_ok)).setAgreeCallback(new ExitAppAction(this)).show();
                        } else {
                            tipToQuit = false;
                        }
                        if (!tipToQuit) {
                            // Stops FlashControl, stops receiving and finishes the activity;
                            // super.onBackPressed then runs the default back handling.
                            FlashControl.getInstance().stop();
                            exitApp();
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlashControl.getInstance().stop();
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(this.getPackageName(), FlashShareService.class.getName());
        intent.setComponent(componentName);
        intent.putExtra("CMD_EXTRA", 2);
        stopService(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onStart read msgId from the newest intent instead of the one that first
        // created the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shows FlashControl's background notice on every pause; onResume cancels
        // NotificationHelper's notification.
        FlashControl.getInstance().showBackgroundNotice(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.drasavik.flashshare.view.NotificationHelper.getInstance().cancelNotification();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under CLASS_NAME, the same key onCreate reads on recreation.
        outState.putString(CLASS_NAME, mCurrentFragmentTag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A msgId of 2 asks for the transmission queue; the default 0 and any other value do
        // nothing.
        int msgId = getIntent().getIntExtra("msgId", 0);
        if (msgId == 2) {
            if (mCurrentFragmentTag != null && !mCurrentFragmentTag.equals("pageTransmissionQueueTag")) {
                int k = 0;
                // Scans menuItems for the transmission entry and returns at the first match,
                // whether or not it had to select it.
                while (k < this.menuItems.size()) {
                    if (((MenuEntry) this.menuItems.get(k)).tag.equals("pageTransmissionQueueTag")) {
                        // Skips reselecting when the list already has that position selected.
                        if (this.listView.getSelectedItemPosition() != k) {
                            this.listView.setSelection(k);
                            this.menuAdapter.notifyDataSetChanged();
                            this.menuDrawer.openMenu(false);
                            // fromUser is false because the switch comes from the intent rather
                            // than a tap.
                            selectItem(this.listView.getChildAt(k), k, false);
                        }
                        return;
                    }
                    k++;
                }
            }
        }
    }

}
