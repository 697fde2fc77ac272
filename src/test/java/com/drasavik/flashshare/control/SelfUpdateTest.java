/*
 * Exercises the app's self-update path against a local HTTP update server whose listing file names
 * a package, a version and a file on each line. setUp points the version-check URLs at that server
 * through system properties and copies every message from the download handler into a list, which
 * waitFor scans while it runs the main looper. The tests cover the service's check, download and
 * install sequence with a resume after the server stops and restarts on the same port, an MD5
 * rejection, the download pool growing and shrinking, a blocking download, the stored list of
 * failed URLs, a failed version check and the once-a-day install offer. The server and its files
 * are static and made once, so every test shares them, and each test writes its own listing.
 */
package com.drasavik.flashshare.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralnotor.base.base.md.CheckVersionBusiness;
import com.ralnotor.base.base.md.MdItem;
import com.ralnotor.network.download.DownloadEntity;
import com.ralnotor.network.download.DownloadImpl;
import com.ralnotor.network.download.DownloadSupport;
import com.ralnotor.network.download.IDownloadListener;
import com.ralnotor.network.utils.FileMD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import updateserver.UpdateServer;

/** Job 15, self-update, against the update server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * That is 1,572,864 bytes.
     */
    private static final int SIZE = 1536 * 1024; // over 1 MiB: downloaded in two parts
    private static File data;
    private static UpdateServer server;

    /**
     * Copies of every download message in arrival order. waitFor never removes from it, so a test
     * clears it before waiting for a kind that an earlier message already matched.
     */
    private final List<Message> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Only the first test builds the server and the files, and later tests reuse them. Port 0
        // lets the system pick a free port, and every restart reuses that port so that recorded
        // URLs stay valid.
        if (server == null) {
            File dir = Files.createTempDirectory("updates").toFile();
            data = new File(dir, "updates.txt");
            writeRandom(new File(dir, "flashshare-2.apk"), SIZE);
            writeRandom(new File(dir, "small.bin"), 64 * 1024);
            server = new UpdateServer(data, 0);
            System.setProperty("flashshare.playApp.newmd", base() + "/android/check_version");
            System.setProperty("flashshare.playApp.newmdlogreq", base() + "/android_md_log/req");
        }
        // An empty listing at the start of each test, so no test sees the packages of the one
        // before.
        Files.write(data.toPath(), new byte[0]);
        DownloadImpl.unregeditAllHandler();
        // The message is copied because the original may be recycled once it has been dispatched.
        DownloadImpl.regeditDownloadHandler(new Handler(Looper.getMainLooper(), msg -> events.add(Message.obtain(msg))));
    }

    @Test
    public void startChecksDownloadsInPartsResumesAfterNetworkReturnsAndOffersInstall() throws Exception {
        Files.write(data.toPath(), "com.drasavik.flashshare 2 flashshare-2.apk\n".getBytes());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FlashShareService.class.getName(), start.getComponent().getClassName());
        ServiceController<FlashShareService> service = Robolectric.buildService(FlashShareService.class, start).create().startCommand(0, 1);

        // The network goes away midway: the failed URL is recorded.
        int had = waitFor(1, e -> e.getDownloadedlBytes() > 100 * 1024).getDownloadedlBytes();
        // Stopped only after more than 100 KiB have arrived, so part of the file is already on
        // disk.
        server.stop();
        // Any kind-3 message will do: the failure is what records the URL.
        waitFor(3, e -> true);
        String url = base() + "/files/flashshare-2.apk";
        assertEquals(url, FlashShareService.loadUrlList());

        // It returns: the receiver restarts the download, which fetches only what its log lacks.
        server = new UpdateServer(data, server.getPort());
        // Cleared so that the kind-2 wait below can match only the resumed download.
        events.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the connectivity receiver, which starts the service again.
        shadowOf(Looper.getMainLooper()).idle();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(1, resume.getIntExtra("CMD_EXTRA", 0));
        // The same service instance takes the resume command with a new start id.
        service.withIntent(resume).startCommand(0, 2);
        DownloadEntity<?> resumed = waitFor(2, e -> true);
        // For example, if 153,600 bytes had arrived, the resumed run must fetch fewer than the
        // 1,419,264 that remained, which shows it continued from the bytes it had downloaded
        // before.
        assertTrue(resumed.currDownloadBytes < SIZE - had);
        assertTrue(resumed.getFile(), resumed.getFile().contains("/Flashare/download/"));
        // Matching MD5s show that the file joined across the break is whole.
        assertEquals(FileMD5.getFileMD5String(new File(data.getParent(), "flashshare-2.apk").getPath()),
                FileMD5.getFileMD5String(resumed.getFile()));
        // The success removed the URL from the failed list, which leaves an empty string.
        assertEquals("", FlashShareService.loadUrlList());

        // The next start checks again; the complete file passes its MD5 check and the install is offered.
        service.destroy();
        events.clear();
        // Only create runs, with no start command, and that is enough to check again. The download
        // completes at once because the file is already whole.
        Robolectric.buildService(FlashShareService.class, start).create();
        waitFor(2, e -> true);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded file itself.
        assertEquals(resumed.getFile(), install.getData().getPath());
    }

    @Test
    public void md5MismatchFailsTheTask() throws Exception {
        Files.write(data.toPath(), "com.example.other 1 small.bin\n".getBytes());
        DownloadEntity<Object> entity = new DownloadEntity<>(base() + "/files/small.bin");
        // A digest that the random contents do not match.
        entity.fileMd5 = "0123456789abcdef0123456789abcdef";
        new DownloadImpl(app).startTask(entity);
        // The failure carries error code 7, and no kind-2 message is ever sent.
        assertEquals(7, waitFor(3, e -> true).err.code);
        for (Message m : events) assertTrue(m.what != 2);
    }

    @Test
    public void tasksWaitingWhenThePoolShrinksBackStillRun() throws Exception {
        Files.write(data.toPath(), "x 1 flashshare-2.apk\nx 1 small.bin\n".getBytes());
        DownloadImpl downloads = new DownloadImpl(app);
        // A pool of at most one running download.
        downloads.setAtMax(1);
        // Each URL names the same file but has its own query letter, so every task is distinct.
        String big = base() + "/files/flashshare-2.apk?", small = base() + "/files/small.bin?";
        DownloadEntity<Object> priority = new DownloadEntity<>(small + "b");
        // The extension marks this task as the priority task that enlarges the pool.
        priority.extName = ".mrp";
        // a runs, the priority task enlarges the pool to two, d and e wait behind them.
        for (DownloadEntity<?> task : Arrays.asList(new DownloadEntity<>(big + "a"), priority,
                new DownloadEntity<>(big + "d"), new DownloadEntity<>(small + "e"))) {
            assertTrue(downloads.startTask(task));
        }
        waitFor(4, e -> e == priority);
        // The next start shrinks the pool back to one while e still waits.
        assertTrue(downloads.startTask(new DownloadEntity<>(small + "c")));
        // e was queued while the pool was enlarged and still runs after the pool shrinks, ahead of
        // c.
        waitFor(2, e -> e.url.equals(small + "e"));
        waitFor(2, e -> e.url.equals(small + "c"));
    }

    @Test
    public void downloadWithoutATaskFetchesTheFile() throws Exception {
        Files.write(data.toPath(), "com.example.other 1 small.bin\n".getBytes());
        AtomicReference<String> done = new AtomicReference<>();
        new DownloadSupport(app).download(base() + "/files/small.bin", new IDownloadListener() {
            public void onStart(String location) {}
            public void onProcess(int all, int downloaded, int size, long time, String location) {}
            public void onSuccess(int filesize, String location) { done.set(location); }
            public void onFail(int errorCode, Throwable e) { done.set("failed " + errorCode); }
        });
        // Read right after the call returns, so the test holds only if download finishes before it
        // returns. A failure leaves a text that is not a file, and the MD5s then differ.
        assertEquals(FileMD5.getFileMD5String(new File(data.getParent(), "small.bin").getPath()),
                FileMD5.getFileMD5String(done.get()));
    }

    @Test
    public void succeededUrlWithAQueryLeavesTheFailedList() {
        // Kind 3 adds a URL to the stored failed list and kind 2 removes it. The queries show that
        // the match is on the whole URL.
        DownloadMessageCallback callback = new DownloadMessageCallback(Robolectric.buildService(FlashShareService.class).create().get());
        String a = base() + "/files/a.apk?v=1", b = base() + "/files/b.apk?v=2";
        callback.handleMessage(Message.obtain(null, 3, new DownloadEntity<>(a)));
        callback.handleMessage(Message.obtain(null, 3, new DownloadEntity<>(b)));
        callback.handleMessage(Message.obtain(null, 2, new DownloadEntity<>(b)));
        // After b's success only a is left, and a list of one entry reads back as that URL alone.
        assertEquals(a, FlashShareService.loadUrlList());
        callback.handleMessage(Message.obtain(null, 2, new DownloadEntity<>(a)));
        assertEquals("", FlashShareService.loadUrlList());
    }

    @Test
    public void serverDownGivesNullCheckAndRecordsTheFailedUrl() throws Exception {
        server.stop();
        try {
            // The sentinel tells a callback that has not run yet from one that ran with null.
            AtomicReference<Object> result = new AtomicReference<>("none");
            CheckVersionBusiness.checkVersion(app, Collections.singletonList(new MdItem()), result::set);
            for (long end = System.currentTimeMillis() + 20000; "none".equals(result.get()); Thread.sleep(10)) {
                assertTrue("no check result", System.currentTimeMillis() < end);
            }
            assertNull(result.get());

            // The service is created before the failing download, and the URL it fails on is
            // expected in the stored list afterwards.
            Robolectric.buildService(FlashShareService.class).create();
            String url = base() + "/files/flashshare-2.apk";
            new DownloadImpl(app).startTask(new DownloadEntity<>(url));
            waitFor(3, e -> true);
            assertEquals(url, FlashShareService.loadUrlList());
        } finally {
            // Restarted on the same port, so that later tests find the shared server again.
            server = new UpdateServer(data, server.getPort());
        }
    }

    @Test
    public void installIsOfferedOnlyOnceADay() throws Exception {
        FlashShareService service = Robolectric.buildService(FlashShareService.class).create().get();
        File apk = new File(app.getFilesDir(), "new.apk");
        writeRandom(apk, 1024);
        DownloadEntity<Object> entity = new DownloadEntity<>(base() + "/files/new.apk");
        // The app's own package, so the finished file is offered for install.
        entity.pkgName = app.getPackageName();
        entity.file = apk.getPath();
        DownloadMessageCallback callback = new DownloadMessageCallback(service);
        callback.handleMessage(Message.obtain(null, 2, entity));
        // getNextStartedActivity consumes the intent, so the null below means the second success
        // started nothing on the same day.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        callback.handleMessage(Message.obtain(null, 2, entity));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private static void writeRandom(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The size is the seed, so a file of a given size has the same bytes on every run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    /** Runs the main looper until a download message of this kind whose entity passes the test comes. */
    private DownloadEntity<?> waitFor(int what, Predicate<DownloadEntity<?>> test) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : new ArrayList<>(events)) {
                // The first matching message in arrival order is returned. Earlier messages stay
                // in the list.
                if (m.what == what && test.test((DownloadEntity<?>) m.obj)) return (DownloadEntity<?>) m.obj;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no download message " + what);
        // Never reached, since fail throws.
        return null;
    }
}
