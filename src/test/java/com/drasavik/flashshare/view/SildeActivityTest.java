/*
 * Runs the launcher activity end to end under Robolectric, with real sockets and the main looper
 * stepped in small slices of fake and real time. Before each test, storage is reported as mounted,
 * touch mode is set, the activity is created, and the test waits for a live RecvFile thread.
 * Afterwards it destroys the screen and waits for that thread to end, so none carries over into
 * the next test. Tests tap views, the drawer and dialogs through helpers that read the screen as
 * visible text. They seed history rows through the content provider and check toasts, dialogs,
 * notifications, broadcasts, started intents and log lines.
 */
package com.drasavik.flashshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.view.home.HomePage;
import com.drasavik.flashshare.view.home.ReceivePage;
import com.drasavik.flashshare.view.shard.QrCodeShardActivity;
import com.drasavik.flashshare.view.shard.ShardDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

/** The app shell driven as a person would: the launcher activity, its drawer, pages and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SildeActivityTest {
    /**
     * Built in start; tests that pause, restart or resume the screen go through this same
     * controller.
     */
    private ActivityController<SildeActivity> controller;
    private SildeActivity activity;

    @Before
    public void start() throws Exception {
        // Set before setup, since the activity is created right after and reads this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone that a person touches is in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(SildeActivity.class).setup();
        activity = controller.get();
        // setup can return before the receiving thread exists, so each test waits until a thread
        // named RecvFile is alive.
        waitFor(() -> threadAlive("RecvFile"));
    }

    @After
    public void stop() throws Exception {
        // Only a screen that is not already destroyed is torn down here.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Waits, as long as waitFor allows, for RecvFile to end.
        waitFor(() -> !threadAlive("RecvFile"));
    }

    @Test
    public void startShowsHomeAndDrawerStartsTheStackAndRecordsTheFirstRun() throws Exception {
        // The home page sits under the tag "pageHomeTag"; the same tag later holds ReceivePage.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("pageHomeTag") instanceof HomePage);
        assertTrue(view(R.id.bt_home_page_send).isShown());
        assertTrue(view(R.id.guide).isShown());
        click(R.id.bt_home_page_menu);
        // Row 0 of the drawer list is skipped; rows 1 to 5 must be these five entries in this
        // order.
        assertEquals(Arrays.asList("FlashShare", "History", "Feedback", "Help", "Invite friends"),
                texts(activity.listView).subList(1, 6));
        // A web server on port 4321 serves a page that mentions the app's APK.
        try (InputStream page = new URL("http://127.0.0.1:4321/").openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("flashare.apk"));
        }
        linkRequest();
        // The first run sends exactly one install-shortcut broadcast named FlashShare.
        assertEquals(1, shortcutBroadcasts());
        assertTrue(logged("Countly", "event flashShareStart"));
        assertTrue(logged("Analytics", "screen " + SildeActivity.class.getName()));

        // A second launch in the same process sends no further shortcut, so the count stays 1, and
        // it hides the guide, so the first-run mark persists across activities.
        ActivityController<SildeActivity> again = Robolectric.buildActivity(SildeActivity.class).setup();
        assertEquals(1, shortcutBroadcasts());
        assertFalse(again.get().findViewById(R.id.guide).isShown());
        again.pause().stop().destroy();
    }

    @Test
    public void drawerOpensEachPageBackReturnsHomeAndASecondBackExits() throws Exception {
        // Pairs of drawer row text and the page title expected after tapping it.
        String[][] pages = {{"History", "History"}, {"Feedback", "Feedback"}, {"Help", "Help"}};
        for (String[] page : pages) {
            openRow(page[0]);
            assertEquals(page[1], ((TextView) view(R.id.tv_title)).getText().toString());
            activity.onBackPressed();
            // 1000 ms lets the page transition finish before home's send button is checked.
            idle(1000);
            assertTrue(view(R.id.bt_home_page_send).isShown());
        }
        openRow("Invite friends");
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof ShardDialog && invite.isShowing());
        // Closes the invite dialog with its own back, so the next back reaches the activity.
        invite.onBackPressed();

        // The first back on home only shows a toast.
        activity.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        // After 1600 ms the double-press window has lapsed, so the next back counts as a first
        // press again and leaves the activity open; the back after that, within the window,
        // finishes it.
        idle(1600);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWithAnUnfinishedTransferAsksFirst() throws Exception {
        // Arguments are serial, direction, result, name, size and done: direction 1 shows as
        // "From", result 0 is still running, here 10 of 100 bytes.
        addHistory("s1", 1, 0, "a.txt", 10, 100);
        activity.onBackPressed();
        // The second back would exit, but the unfinished transfer raises the ask dialog instead.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.str_back_ask), dialogText(R.id.tv_title_id));
        // Reject keeps the app open.
        clickInDialog(R.id.bt_reject);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Agree finishes the activity despite the unfinished transfer.
        clickInDialog(R.id.bt_agree);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reselectingHomeWhileConnectedAsksFirst() throws Exception {
        // A linked peer makes reselecting FlashShare ask before going home.
        linkRequest();
        // Kept so that, after agreeing, a different HomePage instance proves home was rebuilt.
        HomePage home = HomePage.getInstance();
        openRow("FlashShare");
        assertEquals(activity.getString(R.string.str_goto_home_page_2), dialogText(R.id.tv_title_id));
        clickInDialog(R.id.bt_agree);
        idle(500);
        assertNotSame(home, HomePage.getInstance());
        assertTrue(view(R.id.bt_home_page_send).isShown());
    }

    @Test
    public void notificationOpensHistoryWithProgressAndCancelOfARunningTransfer() throws Exception {
        // Direction 0 shows "To", 1 "From"; result 1 shows "Done", 2 "Failed", and 0 shows bytes
        // and a Cancel button.
        addHistory("s1", 0, 1, "a.txt", 2048, 2048);
        addHistory("s2", 1, 0, "b.mp3", 1000, 250);
        addHistory("s3", 1, 2, "c.jpg", 0, 0);
        // Tapping the incoming-file notification while the app is in the background.
        controller.pause().stop();
        // The notification's intent carries msgId 2; delivered while stopped, it makes the resumed
        // activity open history.
        controller.newIntent(new Intent().putExtra("msgId", 2));
        controller.restart().resume();
        idle(1000);
        ListView list = (ListView) view(R.id.lv_transmission);
        // Rows run newest first, s3, s2, s1, each listing its visible texts in view order.
        assertEquals(Arrays.asList("c.jpg", "From Ben", "Failed", "b.mp3", "From Ben", "250 B / 1000 B", "Cancel",
                "a.txt", "To Ben", "Done"), texts(list));
        View running = row(list, "b.mp3");
        // 250 of 1000 bytes gives progress 25.
        assertEquals(25, ((ProgressBar) running.findViewById(R.id.pb_trans_progress)).getProgress());

        // Arguments are serial, size and done, so 500 of 1000 moves the bar to 50.
        TransferManager.updateProgress("s2", 1000, 500);
        idle(200);
        running = row(list, "b.mp3");
        assertEquals(50, ((ProgressBar) running.findViewById(R.id.pb_trans_progress)).getProgress());
        running.findViewById(R.id.bt_trans_cancel).performClick();
        idle(200);
        // Cancel turns the running row into a failed one, with no progress text or button.
        assertEquals(Arrays.asList("b.mp3", "From Ben", "Failed"), texts(row(list, "b.mp3")));
    }

    @Test
    public void feedbackShowsTheVersionAndThanksForTextOnly() throws Exception {
        openRow("Feedback");
        assertEquals("Version 1.0", ((TextView) view(R.id.tv_version)).getText().toString());
        click(R.id.tv_send_feedback);
        // An empty field gives a toast and logs no Countly event.
        assertEquals("Please type your feedback first.", ShadowToast.getTextOfLatestToast());
        assertFalse(logged("Countly", "flashShareFeedback"));
        ((TextView) view(R.id.et_feedback)).setText("Great app");
        click(R.id.tv_send_feedback);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Countly", "event flashShareFeedback"));
        assertTrue(logged("Countly", "feedback=Great app"));
        // The field is cleared after sending.
        assertEquals("", ((TextView) view(R.id.et_feedback)).getText().toString());
    }

    @Test
    public void helpShowsTheGuideAndItsMenuButtonOpensTheDrawer() throws Exception {
        openRow("Help");
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.label_help_text)));
        click(R.id.bt_back);
        idle(1000);
        // Help's back button opens the drawer rather than returning home.
        assertTrue(activity.getMenuDrawer().isMenuVisible());
    }

    @Test
    public void inviteOffersSmsBluetoothQrFacebookAndShare() throws Exception {
        // With telephony, SMS uses SENDTO "smsto:" with a body; with PHONE_TYPE_NONE it falls back
        // to a plain SEND.
        Intent sms = invite(R.id.tv_share_sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(activity.getString(R.string.str_sms_share_text), sms.getStringExtra("sms_body"));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Intent.ACTION_SEND, invite(R.id.tv_share_sms).getAction());

        Intent bluetooth = invite(R.id.tv_share_bluetooth);
        // Bluetooth targets the OPP launcher with a stream ending in FlaShare/share_flashare.apk.
        assertEquals("com.android.bluetooth.opp.BluetoothOppLauncherActivity", bluetooth.getComponent().getClassName());
        assertTrue(bluetooth.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/FlaShare/share_flashare.apk"));

        Intent qr = invite(R.id.tv_share_qr);
        // The QR option's intent starts the QR screen, which shows a port 4321 URL; decoding its
        // bitmap must give that same URL.
        QrCodeShardActivity screen = Robolectric.buildActivity(QrCodeShardActivity.class, qr).setup().get();
        String url = ((TextView) screen.findViewById(R.id.tv_qr_url)).getText().toString();
        assertTrue(url, url.matches("http://[0-9.]+:4321/"));
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // Facebook starts no activity; it only logs the content URL under the Facebook tag.
        assertNull(invite(R.id.tv_share_facebook));
        assertTrue(logged("Facebook", activity.getString(R.string.facebook_share_content_url)));

        Intent share = invite(R.id.tv_share_more);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.str_shared_more_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingTheAppWhileReceivingPostsTheBackgroundNotice() throws Exception {
        NotificationManager notices = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A task list with the launcher on top makes the app look backgrounded when paused.
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(new ArrayList<>(Arrays.asList(launcher)));
        controller.pause();
        idle(100);
        // Pausing on home posts no notice.
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        controller.resume();

        click(R.id.bt_home_page_recv);
        idle(1200);
        // The receive button replaces the page under the home tag with ReceivePage after about
        // 1200 ms.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("pageHomeTag") instanceof ReceivePage);
        controller.pause();
        idle(100);
        // Pausing while on the receive page posts the background-run notice, and resuming removes
        // it.
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.str_background_run), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.resume();
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
    }

    // Helpers: a person's taps and the screen as they see it.

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        idle(100);
    }

    /** The page's menu button opens the drawer, then the row with the text is tapped. */
    private void openRow(String text) throws InterruptedException {
        View menu = view(R.id.bt_home_page_menu);
        (menu != null && menu.isShown() ? menu : view(R.id.bt_back)).performClick();
        idle(1000);
        ListView list = activity.listView;
        View row = row(list, text);
        // performItemClick takes the row's adapter position, which can differ from its child
        // index.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle(1000);
    }

    /**
     * Searches only the attached children, so a row scrolled off screen raises AssertionError.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The shown texts under a view, in order. */
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible adds nothing, and neither do its descendants.
        if (v.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty TextViews are skipped, and the walk is depth-first with parents before children,
        // so lists hold only shown words in screen order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing before its text is read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void clickInDialog(int id) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(100);
    }

    /** Home's share button, then an option of the invite dialog; the intent it started, if any. */
    private Intent invite(int option) throws InterruptedException {
        click(R.id.bt_shard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(option).performClick();
        // Every option dismisses the dialog; the returned intent is the next started activity, or
        // null when none started, as for Facebook.
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void addHistory(String serial, int direction, int result, String name, long size, long done) {
        ContentValues row = new ContentValues();
        row.put("serial", serial);
        row.put("username", "Ben");
        row.put("direction", direction);
        row.put("result", result);
        row.put("filename", name);
        row.put("filepath", "/sdcard/FlaShare/" + name);
        row.put("filesize", size);
        row.put("downloadSize", done);
        RuntimeEnvironment.getApplication().getContentResolver().insert(HistUri.HIST_URI, row);
    }

    private static int shortcutBroadcasts() {
        int count = 0;
        // Counts broadcasts sent so far by the application whose action is INSTALL_SHORTCUT and
        // whose shortcut name is FlashShare.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
                    && "FlashShare".equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
                count++;
            }
        }
        return count;
    }

    private static boolean logged(String tag, String text) {
        for (LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match on the message, for log items of the given tag.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A peer's link request to the file server, which selects that peer. */
    private static void linkRequest() throws Exception {
        // Connects on loopback port 9999, writes one byte of value 1 and then the text "ff:ff:".
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), 9999)) {
            OutputStream out = peer.getOutputStream();
            out.write(new byte[] {1});
            out.write("ff:ff:".getBytes());
            out.flush();
            // Waiting inside the try keeps the socket open until the app reports a selected name.
            waitFor(() -> FlashControl.getInstance().hasSelectedName());
        }
    }

    public static boolean threadAlive(String name) {
        // Checks every thread known to the JVM for a live one with this exact name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper for about millis of real and looper time. */
    public static void idle(long millis) throws InterruptedException {
        // idle(1000) runs 50 steps, each advancing the looper clock 20 ms and sleeping 5 ms of
        // real time.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 checks with one idle step between them, about 5000 ms of looper time; the
        // final assert fails if the condition never held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            idle(20);
        }
        assertTrue(condition.call());
    }
}
