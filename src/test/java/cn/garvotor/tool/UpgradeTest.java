/*
 * Tests the download and install steps of the upgrade flow against a local JDK HttpServer.
 * /app.apk serves a 50000-byte patterned body and counts down served once it is sent; /missing.apk
 * answers 404. DownloadUtil reports through OnDownloadListener off the test thread, so Recorder
 * collects the callbacks and tests wait on its latch. Other tests check that
 * Sp2pWebActivity.upgrade deletes a downloaded file that is not a matching APK. They also check
 * that PackageInstall.install hands the system installer a FileProvider content URI.
 */
package cn.garvotor.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import cn.garvotor.app.Sp2pWebActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private HttpServer server;
    private final byte[] body = new byte[50000];
    private final CountDownLatch served = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // Casting i*31 to a byte gives a repeating pattern, so a truncated or reordered copy
            // fails assertArrayEquals.
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // served counts down only after the body is written and the stream is closed.
            served.countDown();
        });
        server.createContext("/missing.apk", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * done is released on success or on failure, never on progress. Awaiting the latch also makes
     * file and failure, written on the download thread, visible to the test thread.
     */
    static class Recorder implements DownloadUtil.OnDownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Integer> progress = new ArrayList<>();
        File file;
        Exception failure;

        @Override
        public void onDownloadSuccess(File file) {
            this.file = file;
            done.countDown();
        }

        @Override
        public void onDownloading(int progress) {
            this.progress.add(progress);
        }

        @Override
        public void onDownloadFailed(Exception e) {
            failure = e;
            done.countDown();
        }
    }

    @Test
    public void downloadSavesTheFileWithProgress() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        Recorder recorder = new Recorder();
        DownloadUtil.get().download(url("/app.apk"), dir.getPath(), "new.apk", recorder);
        // await returns false on timeout, so a download that never reports fails here instead of
        // hanging.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertNull(recorder.failure);
        assertEquals(new File(dir, "new.apk"), recorder.file);
        assertArrayEquals(body, Files.readAllBytes(recorder.file.toPath()));
        // Only the last progress value is checked, because the number of updates depends on how
        // the body arrives in chunks.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void failedDownloadsReportAndLeaveNoFile() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        // closedPort uses the first server's port. That server is stopped and serve() starts a new
        // one on a fresh port, so the old URL refuses connections.
        String closedPort = url("/x");
        server.stop(0);
        serve();
        for (String url : new String[] {url("/missing.apk"), closedPort}) {
            Recorder recorder = new Recorder();
            DownloadUtil.get().download(url, dir.getPath(), "new.apk", recorder);
            assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
            assertTrue(url, recorder.failure != null);
            assertNull(recorder.file);
            // A failed download must leave no partial new.apk in the folder.
            assertFalse(new File(dir, "new.apk").exists());
        }
    }

    @Test
    public void upgradeDeletesAnApkNotSignedAsThisApp() throws Exception {
        // Built without an intent, so the activity loads its default page; upgrade is then called
        // directly.
        Sp2pWebActivity activity = Robolectric.buildActivity(Sp2pWebActivity.class).setup().get();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        activity.upgrade(url("/app.apk"));
        assertTrue(served.await(10, TimeUnit.SECONDS));
        long until = System.currentTimeMillis() + 5000;
        // served only proves the bytes were sent. Saving and checking happen off the test thread,
        // so this polls for up to 5 s until the download folder is empty, and the short pause
        // after it lets any late step finish before the final check.
        while (System.currentTimeMillis() < until && dir.list().length > 0) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(0, dir.list().length);
        // No installer activity may start for the rejected file.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void installStartsTheSystemInstaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "new.apk");
        Files.write(apk.toPath(), body);
        // install must turn the file into a content URI under the cn.garvotor.android.fileprovider
        // authority rather than a file URI, as the checks below require.
        PackageInstall.install(context, apk);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("cn.garvotor.android.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/new.apk"));
        // Only these two flags are masked and compared, so other flags on the intent don't matter.
        // The read grant lets the installer open the content URI, and NEW_TASK is needed because
        // the context is the application, not an activity.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK,
                intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
