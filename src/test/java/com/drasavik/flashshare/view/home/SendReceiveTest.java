/*
 * Drives the home screen's Receive and Send flows end to end in Robolectric. Each test clicks
 * through SildeActivity's pages, plays the other phone by sending and reading UDP datagrams on a
 * loopback socket, and polls until the screen or the file system shows the expected outcome. The
 * @Before method points broadcasts at loopback and the radio's air at a temporary folder, installs
 * the radio, builds the activity and waits for the RecvFile thread. The @After method tears the
 * activity down and waits until that thread is gone and no history row is unfinished. The helpers
 * at the bottom read and tap views as a user would, and waitFor runs the main looper while it
 * polls.
 */
package com.drasavik.flashshare.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static com.drasavik.flashshare.view.SildeActivityTest.idle;
import static com.drasavik.flashshare.view.SildeActivityTest.threadAlive;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.WifiStandIn;
import com.drasavik.flashshare.control.FlashControlTest;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.view.CaptureCamera;
import com.drasavik.flashshare.view.MipcaActivityCapture;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.wifi.AsyncOperation;
import com.drasavik.flashshare.wifi.WifiHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.WifiRadio;

/**
 * Home's Receive and Send, one phone in Robolectric with its Wi-Fi radio stand-in; the other phone
 * is on loopback: a UDP socket announcing it, a radio of its own in the same air, and (as this
 * phone hears itself on loopback) this phone's own stack where the peer's server must answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SendReceiveTest {
    /**
     * Its root becomes the flashshare.air directory that radios share.
     * hotspotThatNeverComesUpIsNotReportedOn instead points that property at a plain file made
     * inside it.
     */
    @Rule
    public TemporaryFolder air = new TemporaryFolder();
    private ActivityController<SildeActivity> controller;
    private SildeActivity activity;
    /**
     * The radio returned by WifiStandIn.install; the Send tests poll its connection info for the
     * quoted SSID of the joined hotspot.
     */
    private WifiRadio radio;
    /**
     * Loopback UDP socket that plays the peer phone. Its one-second timeout makes receive throw
     * SocketTimeoutException instead of blocking, which offer turns into null.
     */
    private DatagramSocket peer;
    /**
     * The FlaShare folder under external storage, where received files land and which the Files
     * tab's Received files row lists.
     */
    private File flaShare;

    @Before
    public void start() throws Exception {
        // Both properties are set before the radio is installed and the activity is built, so code
        // that reads them during startup sees the loopback address and this test's folder.
        System.setProperty("flashshare.broadcast", "127.0.0.1");
        System.setProperty("flashshare.air", air.getRoot().getPath());
        // Storage must be mounted before the FlaShare path is derived from the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        flaShare = new File(Environment.getExternalStorageDirectory(), "FlaShare");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The installed package is the one the build makes, with its launcher icon.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The apk test later copies this same target/resources.ap_ into FlaShare as
        // flashshare.apk, so the file it opens belongs to this installed package.
        packages.getInternalMutablePackageInfo("com.drasavik.flashshare").applicationInfo.sourceDir =
                new File("target/resources.ap_").getAbsolutePath();
        packages.setApplicationIcon("com.drasavik.flashshare",
                RuntimeEnvironment.getApplication().getDrawable(R.drawable.ic_launcher));
        radio = WifiStandIn.install(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its views exist for the
        // first click.
        controller = Robolectric.buildActivity(SildeActivity.class).setup();
        activity = controller.get();
        // Port 0 lets the system pick a free port, so each test gets a fresh socket with no
        // datagrams left from an earlier test.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(1000);
        // Tests start only once the RecvFile thread is alive; stop later waits for the same thread
        // to end.
        waitFor(() -> threadAlive("RecvFile"));
    }

    @After
    public void stop() throws Exception {
        // System properties live for the whole JVM, so the hotspot name set by
        // hotspotRefusedToastsAndReturnsHome must be cleared before the next test.
        System.clearProperty("flashshare.hotspot.name");
        peer.close();
        // The lifecycle runs in reverse order of setup(), ending with destroy.
        controller.pause().stop().destroy();
        // The stop fails unfinished transfers, which toasts; that must run while this test's app lives.
        waitFor(() -> !threadAlive("RecvFile") && running() == 0);
        // A last 100 ms of looper time lets work posted during the wait, such as the failure
        // toast, run before the next test replaces the app.
        idle(100);
    }

    @Test
    public void receiveOpensTheHotspotShowsItsQrAndASendersProbeOpensItsFiles() throws Exception {
        click(R.id.bt_home_page_recv);
        // One second of looper time lets receive mode come up before the peer's entry arrives.
        idle(1000);
        // Receive mode: a sender's entry is answered with the receive option (0x100 | ANSENTRY).
        send("1:1:bob:bobhost:1:group");
        // receive waits at most one second for the reply. 0x100 is 256, so the 259 in the command
        // field leaves 3 for ANSENTRY.
        assertTrue(receive().contains(":259:"));
        click(R.id.rl_qr_button);
        waitFor(() -> view(R.id.iv_qr_code).isShown());
        // A radio handle on the same air sees the hotspot this phone opened as its first scan
        // result. The pattern takes J, then any four characters, then the device name, for example
        // J1234-robolectric.
        String ssid = WifiStandIn.radio(RuntimeEnvironment.getApplication()).getScanResults().get(0).SSID;
        assertTrue(ssid, ssid.matches("J....-robolectric"));
        // The QR is read back from the ImageView's bitmap. The payload uses the Wi-Fi QR form with
        // an empty type and an empty password.
        assertEquals("WIFI:T:;S:" + ssid + ";P:;", decode((ImageView) view(R.id.iv_qr_code)));
        foundBySender();
        // The title built from the peer's device name confirms that the probe opened the peer's
        // files page.
        assertEquals("robolectric's files", text(R.id.tv_title));
    }

    @Test
    public void sendScansJoinsTheReceiversHotspotFindsItAndOpensMyFiles() throws Exception {
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "J1234-bob";
        // A second radio handle on the shared air opens the receiver's hotspot before Send starts
        // scanning, so the scan can find it.
        WifiStandIn.radio(RuntimeEnvironment.getApplication()).setWifiApEnabled(hotspot, true);
        click(R.id.bt_home_page_send);
        // getSSID reports the SSID wrapped in double quotes, so the comparison includes them.
        waitFor(() -> "\"J1234-bob\"".equals(radio.getConnectionInfo().getSSID()));
        myFiles();
        assertEquals("Connected to bob", text(R.id.tv_connecting_to));
        // Joining the network it is on keeps that connection.
        int joined = radio.getConnectionInfo().getNetworkId();
        // Re-quoting the SSID matches the current connection's form. connectToNetwork, called with
        // no operation, must return the id of the network already joined.
        hotspot.SSID = "\"J1234-bob\"";
        assertEquals(joined, WifiHelper.connectToNetwork(null, hotspot));
    }

    @Test
    public void sendScansTheReceiversQrJoinsItsHotspotAndOpensMyFiles() throws Exception {
        click(R.id.bt_home_page_send);
        // The scan button starts the capture activity for a result; its intent is taken from the
        // shadow below.
        click(R.id.rl_scan_qr_button);
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "J1234-bob";
        // The hotspot opens only after Send began, so joining depends on the scanned QR rather
        // than on an earlier scan.
        WifiStandIn.radio(RuntimeEnvironment.getApplication()).setWifiApEnabled(hotspot, true);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
        CaptureCamera.createSurface(capture.get());
        // Shows the capture activity a camera frame holding a QR of the hotspot's Wi-Fi payload.
        // show must report success within 5000 ms.
        assertTrue(CaptureCamera.show(capture.get(), CaptureCamera.frame(CaptureCamera.qr("WIFI:T:;S:J1234-bob;P:;")), 5000));
        // Hands the capture activity's result code and intent back to SildeActivity, as if the
        // capture screen had returned.
        shadowOf(activity).receiveResult(scan, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
        capture.pause().stop().destroy();
        waitFor(() -> "\"J1234-bob\"".equals(radio.getConnectionInfo().getSSID()));
        myFiles();
    }

    @Test
    public void sendWithNoPeerBeforeTheTimeoutToasts() throws Exception {
        click(R.id.bt_home_page_send);
        // Advances the main looper's clock by 31 seconds while no peer answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.str_connect_timer_out), ShadowToast.getTextOfLatestToast());
        // After the timeout toast the Sending page stays in place, without a return to Home.
        assertTrue(page() instanceof SendingPage);
    }

    @Test
    public void hotspotRefusedToastsAndReturnsHome() throws Exception {
        // With this hotspot name set, opening the hotspot fails. stop clears the property again.
        System.setProperty("flashshare.hotspot.name", "AndroidAP");
        click(R.id.bt_home_page_recv);
        click(R.id.rl_qr_button);
        waitFor(() -> page() instanceof HomePage);
        assertEquals(activity.getString(R.string.str_create_ap_failed), ShadowToast.getTextOfLatestToast());
        // The refused hotspot leaves nothing for another radio to scan.
        assertTrue(WifiStandIn.radio(RuntimeEnvironment.getApplication()).getScanResults().isEmpty());
    }

    @Test
    public void hotspotThatNeverComesUpIsNotReportedOn() throws Exception {
        // No hotspot can be opened in air that is a plain file; the operation's time is up at once.
        System.setProperty("flashshare.air", air.newFile().getPath());
        // A no-op operation: only its timeout matters to setHotspotEnabled here.
        AsyncOperation operation = new AsyncOperation() {
            public void onComplete(OperationResult result, Object data) { }
            public void doAction() { }
        };
        operation.setTimeout(0);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "J1234-robolectric";
        // setHotspotEnabled must throw a timeout exception; fail() catches the case where it
        // returns normally.
        try {
            WifiHelper.setHotspotEnabled(operation, config, true);
            fail();
        } catch (AsyncOperation.AsyncOperationException timeout) {
            assertEquals(AsyncOperation.AsyncOperationException.REASON_TIMEOUT, timeout.getReason());
        }
        // The hotspot that timed out must not be reported as on.
        assertFalse(WifiHelper.isHotspotOn());
    }

    @Test
    public void fiveTabsListThisPhonesFilesAndAPickedFileIsOfferedAndQueued() throws Exception {
        // The loop below dates DCIM/p.jpg, Music/a.mp3 and FlaShare/download.png. These must exist
        // after this call, because setLastModified returns false for a missing file.
        FlashControlTest.phoneMedia();
        // An adaptive launcher icon, a 3 GiB video (sparse) and media from an afternoon.
        shadowOf(activity.getPackageManager()).setApplicationIcon("com.drasavik.flashshare",
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), activity.getDrawable(R.drawable.ic_launcher)));
        try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.mp4"), "rw")) {
            // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes. setLength extends the file
            // without writing data, and the list shows it as 3072MB, that is 3 × 1024.
            big.setLength(3L << 30);
        }
        // Parsed in the default time zone. The list must format the same instant back to the same
        // text, so the video row and download.png's date match this string.
        long afternoon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2023-05-06 15:30").getTime();
        for (String path : new String[] {"big.mp4", "DCIM/p.jpg", "Music/a.mp3", "FlaShare/download.png"}) {
            assertTrue(new File(Environment.getExternalStorageDirectory(), path).setLastModified(afternoon));
        }
        // The image and audio scanners must already report the set modification time before the UI
        // is checked.
        assertEquals(afternoon, MediaScanner.scanImages(activity).get(0).getModified().getTime());
        assertEquals(afternoon, MediaScanner.scanAudio(activity).get(0).getModified().getTime());
        click(R.id.bt_home_page_send);
        myFiles();
        // Each pair holds the resource name of a tab's title view and the text it must show, in
        // pager order from index 0 to 4.
        String[][] tabs = {{"list_view_apk_title", "Apps(1)"}, {"list_view_image_title", "Photos(1)"},
                {"list_view_music_title", "Music(1)"}, {"list_view_video_title", "Videos(2)"},
                {"list_view_file_title", "Files(2)"}};
        for (int i = 0; i < tabs.length; i++) {
            ((ViewPager) view(R.id.pager)).setCurrentItem(i);
            // Title ids are resolved by name at run time, from the strings in tabs.
            int title = activity.getResources().getIdentifier(tabs[i][0], "id", activity.getPackageName());
            String shown = tabs[i][1];
            // The title view may not exist until the pager creates that page, so the null check
            // comes first.
            waitFor(() -> view(title) != null && text(title).equals(shown));
            if (i == 0) {
                // On the Apps tab the first row's icon must stop being a WeakOwnerBitmapDrawable
                // once the adaptive launcher icon set above has been loaded.
                ImageView icon = (ImageView) ((ViewGroup) view(R.id.flip_list_view_apk)).getChildAt(0).findViewById(R.id.icon);
                waitFor(() -> !(icon.getDrawable() instanceof WeakOwnerBitmapDrawable));
            }
        }
        // The video row shows the file name without its extension, the size in MB and the
        // modification time.
        assertTrue(texts(view(R.id.flip_list_view_video)).containsAll(List.of("big", "3072MB", "2023-05-06 15:30")));
        tapRow("SD card");
        // DCIM, FlaShare, Movies, Music and big.mp4.
        waitFor(() -> text(R.id.list_view_file_title).equals("SD card(5)"));
        // Going back to the parent from the SD card listing returns to the two-entry root,
        // Files(2).
        click(R.id.back_to_parent);
        waitFor(() -> text(R.id.list_view_file_title).equals("Files(2)"));
        tapRow("Received files");
        waitFor(() -> text(R.id.list_view_file_title).startsWith("FlaShare("));
        assertTrue(row("download.png").findViewById(R.id.date).isShown());
        assertEquals("2023-05-06 15:30", ((TextView) row("download.png").findViewById(R.id.date)).getText().toString());
        click(R.id.back_to_parent);
        waitFor(() -> text(R.id.list_view_file_title).equals("Files(2)"));
        tapRow("Received files");
        waitFor(() -> text(R.id.list_view_file_title).startsWith("FlaShare("));
        tapRow("download.png");
        // Tapping a file opens a popup window; the latest one is the menu just shown, with Open
        // and Send.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(List.of("Open", "Send"), texts(menu));
        find(menu, "Open").performClick();
        // Open starts a viewing activity whose intent carries the image MIME type of the .png.
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
        tapRow("download.png");
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(menu, "Send").performClick();
        // Send queues a transfer, which appears in the transmission list as To followed by the
        // peer's name.
        waitFor(() -> view(R.id.lv_transmission) != null && texts(view(R.id.lv_transmission)).contains("To bob"));
        // The file name must appear as a colon-delimited field of the first file offer that
        // reaches the peer.
        assertTrue(offer().contains(":download.png:"));
    }

    @Test
    public void apkFileOpensItsInstalledAppOrNothingOrOffersItsInstall() throws Exception {
        Files.copy(new File("target/resources.ap_").toPath(), new File(flaShare, "flashshare.apk").toPath());
        receivedFiles();
        open("flashshare.apk");
        // Opening the apk of an installed package starts that package's launcher activity, here
        // SildeActivity.
        assertEquals(SildeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Installed with no launcher activity: nothing to open.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // With SildeActivity's intent filters cleared, the package is still installed but has no
        // launcher activity.
        packages.clearIntentFilterForActivity(new ComponentName(activity, SildeActivity.class));
        open("flashshare.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Installed with no activities at all: its package is offered for install.
        packages.getInternalMutablePackageInfo("com.drasavik.flashshare").activities = null;
        open("flashshare.apk");
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void fileThatVanishedBeforeSendingIsNotOffered() throws Exception {
        receivedFiles();
        tapRow("download.png");
        // The file is deleted after its popup is shown and before Send is tapped.
        assertTrue(new File(flaShare, "download.png").delete());
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Send").performClick();
        waitFor(() -> view(R.id.lv_transmission) != null);
        // Half a second gives the queue time to list the file if it were going to.
        idle(500);
        assertFalse(texts(view(R.id.lv_transmission)).contains("download.png"));
        // null means that no datagram containing a NUL character reached the peer within a second.
        assertNull(offer());
    }

    @Test
    public void offerIsAskedWithANoticeAndAgreedOrAutoReceivedItemsLandUnderFlaShare() throws Exception {
        click(R.id.bt_home_page_recv);
        foundBySender();
        File notes = write("out/notes.txt", "hello");
        File album = write("out/album/a.txt", "first").getParentFile();
        IPMComEvent receiver = (IPMComEvent) IPMsg.getInstance().getSendFileUserList().get("127.0.0.1:9999");
        // The sender phone's pick, as BasePage.sendFile queues it.
        TransferManager.getInstance().addSendTask(receiver, notes.getPath());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        // The size reads 5 B because "hello" is five UTF-8 bytes.
        assertEquals(List.of("robolectric wants to send you notes.txt (5 B). Accept it?", "Always accept", "Decline",
                "Accept"), texts(offer.getWindow().getDecorView()));
        Notification notice = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Incoming file: notes.txt", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        offer.findViewById(R.id.bt_agree).performClick();
        // read returns an empty string for a missing file, so waitFor keeps polling until the file
        // is written.
        waitFor(() -> read(new File(flaShare, "notes.txt")).equals("hello"));
        // A whole directory is sent next. The test taps nothing in any dialog and only waits for
        // album/a.txt to appear under FlaShare.
        TransferManager.getInstance().addSendTask(receiver, album.getPath());
        waitFor(() -> read(new File(flaShare, "album/a.txt")).equals("first"));
        assertTrue(texts(view(R.id.lv_transmission)).containsAll(List.of("notes.txt", "album")));
    }

    @Test
    public void peersAppsAndOthersTabsShowItsListAndSummary() throws Exception {
        FlashControlTest.phoneMedia();
        click(R.id.bt_home_page_recv);
        foundBySender();
        waitFor(() -> text(R.id.list_view_apk_title).equals("Apps(1)"));
        ViewGroup app = (ViewGroup) ((ViewGroup) view(R.id.flip_list_view_apk)).getChildAt(0);
        assertEquals("FlashShare", ((TextView) app.findViewById(R.id.name)).getText().toString());
        // The peer's app row must show its icon as a bitmap.
        assertTrue(((ImageView) app.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        ((ViewPager) view(R.id.pager)).setCurrentItem(1);
        waitFor(() -> view(R.id.tv_other_music_count) != null && text(R.id.tv_other_music_count).equals("1(2KB)"));
        assertEquals("1(2KB)", text(R.id.tv_other_videos_count));
        assertEquals("1(2KB)", text(R.id.tv_other_photo_count));
        assertTrue(text(R.id.tv_other_app_count).startsWith("1("));
    }

    // The peer on loopback.

    /** The receiver answers the sender's search; the sender's probe reaches this phone's server. */
    private void myFiles() throws Exception {
        idle(1000);
        // The peer's entry carries 257 in its command field. myFiles expects this entry to bring
        // the Send page to MyResPage.
        send("1:1:bob:bobhost:257:group");
        waitFor(() -> page() instanceof MyResPage);
    }

    /** The sender's Files tab, opened at the received files. */
    private void receivedFiles() throws Exception {
        click(R.id.bt_home_page_send);
        myFiles();
        ((ViewPager) view(R.id.pager)).setCurrentItem(4);
        waitFor(() -> view(R.id.list_view_file_title) != null && text(R.id.list_view_file_title).equals("Files(2)"));
        tapRow("Received files");
        waitFor(() -> text(R.id.list_view_file_title).startsWith("FlaShare("));
    }

    /** The sender finds this receiver: its announcement (this phone's own stack) and its probe. */
    private void foundBySender() throws Exception {
        idle(1000);
        IPMsg.getInstance().setRecvFileStatus(false);
        waitFor(() -> IPMsg.getInstance().getSendFileUserList().containsKey("127.0.0.1:9999"));
        // An empty app-list callback is set before startListThread runs, and the test does nothing
        // with the list.
        FileShareHandler.getInstance().setAppListCallback((result, apps) -> { });
        // The listing thread probes the loopback address, which reaches this phone's own server.
        // On success the page must switch to NetResPage.
        FileShareHandler.getInstance().startListThread(InetAddress.getLoopbackAddress());
        waitFor(() -> page() instanceof NetResPage);
    }

    private void send(String packet) throws Exception {
        byte[] data = packet.getBytes("UTF-8");
        peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9999));
    }

    private String receive() throws Exception {
        // The buffer holds 4096 bytes, and a longer datagram is cut to that length.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        peer.receive(packet);
        // Only the received length is decoded, so buffer bytes past the datagram are ignored.
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    /** The next file offer the peer gets, presence packets aside; null when none comes within a second. */
    private String offer() throws Exception {
        try {
            String packet;
            do {
                packet = receive();
            } while (packet.indexOf('\0') < 0);
            return packet;
        } catch (SocketTimeoutException none) {
            return null;
        }
    }

    // The screen as a person sees it.

    private Object page() {
        // Home's pages are swapped in as fragments under this one tag, so the current page's class
        // shows which screen is up.
        return activity.getSupportFragmentManager().findFragmentByTag("pageHomeTag");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        // 100 ms of looper time lets the click's posted work run before the caller checks the
        // result.
        idle(100);
    }

    /** The shown list row holding the text. */
    private View row(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // The text must be shown, since find returns null otherwise. The climb stops at the direct
        // child of the list, which is the row view that performItemClick expects.
        while (!(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the shown list row holding the text. */
    private void tapRow(String text) throws InterruptedException {
        View v = row(text);
        AbsListView list = (AbsListView) v.getParent();
        // The row's position comes from the list itself, and 0 is passed as the item id.
        list.performItemClick(v, list.getPositionForView(v), 0);
        idle(200);
    }

    /** Taps the file's row and its popup's Open. */
    private void open(String name) throws InterruptedException {
        tapRow(name);
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Open").performClick();
        idle(100);
    }

    private static View find(View v, String text) {
        // Depth-first in child order, matching only shown TextViews whose whole text equals the
        // given string. The first match wins.
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // Only a view's own visibility flag is checked. An invisible view's subtree is skipped,
        // and empty texts are left out.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    private static String decode(ImageView image) throws Exception {
        // The ImageView must hold a BitmapDrawable, or the cast throws. Its pixels are copied row
        // by row into one array.
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    private static File write(String path, String text) throws Exception {
        // Files are written under the cache directory, so the sent originals lie outside FlaShare
        // and the received copies can be told apart.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static int running() {
        // History rows with result=0 are the transfers not yet finished; stop waits for this count
        // to reach zero.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(HistUri.HIST_URI, null,
                "result=0", null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /** Runs the main looper while waiting, for at most ten seconds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten seconds are wall-clock time, and each failed check runs 20 ms of looper time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            idle(20);
        }
        // The condition is checked once more after the deadline, and on failure the message lists
        // every visible text on screen.
        assertTrue("timed out on " + texts(activity.getWindow().getDecorView()), condition.call());
    }
}
