package com.drasavik.flashshare.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMEvent;
import com.drasavik.flashshare.ipmsg.IPMPack;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile.RecvFileInfo;
import com.drasavik.flashshare.provider.HistUri;
import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MediaProvider;

/**
 * The sharing stack as FlashControl.start brings it up, on loopback. One instance plays both
 * phones: it hears its own announcements, so it offers files to itself; a raw UDP socket plays a
 * peer where one is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashControlTest {
    private final BlockingQueue<IPMEvent> offers = new LinkedBlockingQueue<IPMEvent>();
    private FlashControl control;
    private File flaShare;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        flaShare = new File(Environment.getExternalStorageDirectory(), "FlaShare");
        // The installed package is the host's here: point the app at the package the build makes.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.drasavik.flashshare").applicationInfo.sourceDir =
                new File("target/resources.ap_").getAbsolutePath();
        control = FlashControl.getInstance();
        control.start();
        waitFor(() -> threadAlive("RecvFile"));
        IPMsg.getInstance().addIPMListener(offers::add);
    }

    @After
    public void stop() throws Exception {
        if (control.started) {
            control.stop();
        }
        waitFor(() -> !threadAlive("RecvFile"));
    }

    @Test
    public void fileAndFolderOfferedToAPeerArriveWholeWithHistory() throws Exception {
        File file = write("out/notes.txt", "hello from the sender");
        write("out/album/a.txt", "first");
        write("out/album/sub/b.txt", "second, deeper");
        // A folder whose path from the album is 128 bytes or more.
        String deep = "album/" + "d".repeat(130);
        write("out/" + deep + "/c.txt", "third");
        IPMComEvent peer = enter(true);

        String serial = offer(peer, file);
        accept(serial);
        // One history for both sides here: the row is the sender's and the receiver's, so the
        // wait is also for the receiver to have written the whole file.
        waitFor(() -> result(serial) == 1 && new File(flaShare, "notes.txt").length() == 21);
        assertEquals("hello from the sender", read(new File(flaShare, "notes.txt")));

        String folderSerial = offer(peer, new File(file.getParentFile(), "album"));
        accept(folderSerial);
        waitFor(() -> result(folderSerial) == 1 && new File(flaShare, "album/a.txt").length() == 5
                && new File(flaShare, "album/sub/b.txt").length() == 14);
        assertEquals("first", read(new File(flaShare, "album/a.txt")));
        assertEquals("second, deeper", read(new File(flaShare, "album/sub/b.txt")));
        waitFor(() -> new File(flaShare, deep + "/c.txt").length() == 5);
    }

    @Test
    public void directFetchServesOnlyAFileOfferedForSending() throws Exception {
        File offered = write("out/notes.txt", "offered");
        File kept = write("out/diary.txt", "kept");
        offer(enter(true), offered);
        assertEquals("offered", fetch(offered));
        assertEquals("", fetch(kept));
    }

    @Test
    public void offerThatCannotBeSentIsRecordedFailedWithAToast() throws Exception {
        IPMComEvent peer = enter(true);
        File file = write("out/song.mp3", "la la la");
        // A peer address that no datagram can be sent to.
        IPMComEvent unreachable = new IPMComEvent(new IPMAddress(0, peer.getIPMAddress().getInetAddress()), peer.getPack());
        TransferManager.getInstance().addSendTask(unreachable, file.getPath());
        String failed = RuntimeEnvironment.getApplication().getString(R.string.str_send_failed);
        waitFor(() -> rows("filepath=? and result=2", file.getPath()) == 1
                && failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void busyFilePortStillStartsTheStackAndStops() throws Exception {
        control.stop();
        waitFor(() -> !control.started && !threadAlive("RecvFile"));
        ServerSocket busy = new ServerSocket(9999);
        try {
            control.start();
            waitFor(() -> threadAlive("RecvFile"));
            control.stop();
            waitFor(() -> !threadAlive("RecvFile"));
        } finally {
            busy.close();
        }
    }

    @Test
    public void receivingAskedBeforeTheStackIsUpCanBeAskedAgain() throws Exception {
        control.stop();
        waitFor(() -> !control.started && !threadAlive("RecvFile"));
        // As at the process's first start: the IP messenger is not assigned until StartRunnable runs.
        control.ipMsg = null;
        control.start();
        control.startReceiving(true);
        waitFor(() -> threadAlive("RecvFile"));
        enter(true);
    }

    @Test
    public void rejectedOfferCancelsTheSendersTask() throws Exception {
        IPMComEvent peer = enter(true);
        String serial = offer(peer, write("out/song.mp3", "la la la"));
        IPMPack pack = offers.take().getPack();
        // The dialog's reject button, as NetResPage wires it.
        FileShareHandler.getInstance().startCancelThread(pack.getFromHost(), pack.getNo());
        waitFor(() -> result(serial) == 2 && TransferManager.getInstance().getFile(serial) == null);
    }

    @Test
    public void peersAppListAndSummaryComeBack() throws Exception {
        File apk = write("apps/notes.apk", "not really an app");
        installApp("org.example.notes", "Notes", apk);
        phoneMedia();
        BlockingQueue<Object> found = new LinkedBlockingQueue<Object>();
        FlashControl.registerListener(found::add);
        enter(false);
        Map<String, List<AppInfo>> lists = new HashMap<String, List<AppInfo>>();
        FileShareHandler share = FileShareHandler.getInstance();
        share.setAppListCallback((result, list) -> lists.put("apps" + result, list));
        share.setFileListCallback((result, list) -> lists.put("summary" + result, list));

        share.startListThread(InetAddress.getLoopbackAddress());
        waitFor(() -> lists.containsKey("apps0"));
        AppInfo notes = find(lists.get("apps0"), "Notes");
        assertEquals(apk.getPath(), notes.getPath());
        assertEquals(Long.toHexString(apk.length()), notes.getSize());
        // The receiver finds the prober among the peers that send (NetResPage.newInstance).
        Object prober = found.poll(5, TimeUnit.SECONDS);
        assertNotNull(IPMsg.getInstance().getSendFileUserList().get(prober.toString()));

        share.startSummaryThread(InetAddress.getLoopbackAddress());
        waitFor(() -> lists.containsKey("summary0"));
        List<AppInfo> summary = lists.get("summary0");
        assertEquals(Integer.toHexString(lists.get("apps0").size()), find(summary, "app").getCount());
        for (String kind : new String[] {"music", "video", "image"}) {
            assertEquals(kind, "1", find(summary, kind).getCount());
            assertEquals(kind, "800", find(summary, kind).getSize());
        }
    }

    @Test
    public void fetchOfAnUnknownSerialFailsTheReceive() throws Exception {
        IPMComEvent peer = enter(true);
        IPMsg ipMsg = IPMsg.getInstance();
        String serial = ipMsg.getSerial();
        // Offered through IPMsg alone: the file server holds nothing under this serial.
        assertTrue(ipMsg.sendFile(peer.getIPMAddress(), write("out/lost.txt", "never sent"), serial) > 0);
        accept(serial);
        waitFor(() -> result(serial) == 2);
        assertFalse(new File(flaShare, "lost.txt").exists());
    }

    @Test
    public void peerThatVanishesIsDroppedAndItsOfferFails() throws Exception {
        enter(true);
        DatagramSocket raw = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        raw.setSoTimeout(5000);
        String key = "127.0.0.1:" + raw.getLocalPort();
        // BR_ENTRY with the receive option: a phone that takes files.
        send(raw, "1:1:rawpeer:rawhost:257:group");
        DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
        raw.receive(answer);
        assertTrue(new String(answer.getData(), 0, answer.getLength()).contains(":259:"));
        waitFor(() -> IPMsg.getInstance().getUserlist().containsKey(key));
        IPMComEvent rawPeer = (IPMComEvent) IPMsg.getInstance().getUserlist().get(key);
        assertEquals("rawpeer", rawPeer.getPack().getUser());

        // An offer, then the peer leaves before its file is fetched.
        send(raw, "1:770:rawpeer:rawhost:2097184:\0" + "770:gone.txt:a:1:/sdcard:\u0007");
        send(raw, "1:2:rawpeer:rawhost:2:group");
        raw.close();
        waitFor(() -> !IPMsg.getInstance().isUserExist(rawPeer));
        accept("770");
        waitFor(() -> result("770") == 2);
        assertFalse(new File(flaShare, "gone.txt").exists());
    }

    @Test
    public void downloadPageAndPackageOnPort4321() throws Exception {
        byte[] page = get("/");
        assertTrue(new String(page, "UTF-8").contains("href=\"/flashare.apk\""));
        byte[] apk = get("/flashare.apk");
        assertArrayEquals(Files.readAllBytes(new File(AppUtils.getShareApkPath()).toPath()), apk);
        assertArrayEquals(Files.readAllBytes(new File("target/resources.ap_").toPath()), apk);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/app_icon.png").toPath()),
                get("/ipmsg_files/app_icon.png"));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/download.png").toPath()),
                get("/ipmsg_files/download.png"));

        control.stop();
        waitFor(() -> {
            try {
                new java.net.Socket("127.0.0.1", 4321).close();
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    @Test
    public void pathWithNoHandlerGivesNoPage() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4321/index.htm").openConnection();
        assertTrue(c.getResponseCode() >= 400);
        c.disconnect();
    }

    /** A direct fetch (link request 2) of the file by its path. */
    private static String fetch(File file) throws IOException {
        java.net.Socket socket = new java.net.Socket("127.0.0.1", 9999);
        socket.getOutputStream().write(2);
        socket.getOutputStream().write((file.getPath() + "ff:ff:").getBytes("UTF-8"));
        return new String(readAll(socket.getInputStream()), "UTF-8");
    }

    private static int rows(String selection, String arg) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HistUri.HIST_URI,
                null, selection, new String[] {arg}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private byte[] get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:4321" + path).openConnection();
        c.setReadTimeout(5000);
        assertEquals(200, c.getResponseCode());
        if (path.endsWith(".apk")) {
            assertEquals("application/octet-stream", c.getContentType());
        }
        byte[] body = readAll(c.getInputStream());
        c.disconnect();
        return body;
    }

    /** Opens a receive session (true) or a send session (false) and waits to hear itself. */
    private IPMComEvent enter(boolean receiving) throws Exception {
        control.startReceiving(receiving);
        Callable<Map> list = receiving ? () -> IPMsg.getInstance().getUserlist()
                : () -> IPMsg.getInstance().getSendFileUserList();
        waitFor(() -> !list.call().isEmpty());
        return (IPMComEvent) list.call().values().iterator().next();
    }

    /** Sends as BasePage.sendFile does; returns the serial once the sender has recorded it. */
    private String offer(IPMComEvent peer, File file) throws Exception {
        assertTrue(IPMsg.getInstance().isUserExist(peer));
        TransferManager.getInstance().addSendTask(peer, file.getPath());
        IPMEvent event = offers.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(6, event.getID());
        String serial = event.getPack().getNo();
        assertEquals(serial, event.getPack().getFileMsgInfo().get(0).getFileId());
        offers.add(event);
        waitFor(() -> result(serial) == 0 && TransferManager.getInstance().getFile(serial) != null);
        return serial;
    }

    /** The dialog's agree button, as AcceptOfferCallback does it. */
    private void accept(String serial) throws Exception {
        IPMEvent event = offers.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        IPMPack pack = event.getPack();
        assertEquals(serial, pack.getNo());
        TransferManager.getInstance().addRecvTask(new RecvFileInfo(pack.getNo(), pack,
                IPMsg.getInstance().getUser(), IPMsg.getInstance().getHost(), null, flaShare.getPath()));
    }

    private static int result(String serial) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HistUri.HIST_URI,
                new String[] {"result"}, "serial=?", new String[] {serial}, null);
        int result = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return result;
    }

    private static void installApp(String packageName, String label, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    private static AppInfo find(List<AppInfo> list, String name) {
        for (AppInfo info : list) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    private static void send(DatagramSocket raw, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        raw.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9999));
    }

    private static File write(String path, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper while waiting, for at most ten seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The phone's media, through its provider stand-in: a song, a video and a picture under DCIM, each 2048 bytes. */
    public static void phoneMedia() throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (String path : new String[] {"Music/a.mp3", "Movies/v.mp4", "DCIM/p.jpg"}) {
            File file = new File(Environment.getExternalStorageDirectory(), path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[2048]);
        }
    }
}
