/*
 * Tests Sp2pPilotActivity with its player end to end: opening from the web bridge, live frames and
 * sound, a refused start, album playback with snapshots, and voice talk with the volume and
 * permission handling. Results are read from the ImageView, Robolectric's audio and permission
 * shadows, and the log through Sp2pLog.
 */
package cn.garvotor.app;

import static cn.garvotor.Sp2pLog.mark;
import static cn.garvotor.Sp2pLog.since;
import static cn.garvotor.Sp2pLog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.garvotor.android.R;
import cn.garvotor.player.Sp2pPlayer;
import cn.garvotor.player.YUV420;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Builds the page with the URL extra and takes it through setup, so it is created, started,
     * resumed and visible.
     */
    static ActivityController<Sp2pPilotActivity> pilot(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sp2pPilotActivity.class).putExtra("URL", url);
        return Robolectric.buildActivity(Sp2pPilotActivity.class, intent).setup();
    }

    static ImageView screen(Sp2pPilotActivity activity) {
        // The player's first child is the ImageView that frames are drawn into.
        return (ImageView) ((Sp2pPlayer) activity.findViewById(R.id.player)).getChildAt(0);
    }

    @Test
    public void webBridgeOpensThePlayerPage() {
        Sp2pWebActivity web = Robolectric.buildActivity(Sp2pWebActivity.class).setup().get();
        // startPlayer only starts the activity; the test then builds the recorded intent itself to
        // check what the page does with it.
        web.startPlayer("https://web.camera-service.example/player/live?dev=1");
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Sp2pPilotActivity.class.getName(), intent.getComponent().getClassName());
        Sp2pPilotActivity page = Robolectric.buildActivity(Sp2pPilotActivity.class, intent).setup().get();

        assertEquals("https://web.camera-service.example/player/live?dev=1",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        Point size = new Point();
        page.getWindowManager().getDefaultDisplay().getSize(size);
        View player = page.findViewById(R.id.player_relative);
        assertEquals(size.x, player.getLayoutParams().width);
        // Player area is the display width at 16:9, e.g. 1080 wide gives 1080 × 1080 / 1920 = 607
        // after integer division.
        assertEquals(size.x * 1080 / 1920, player.getLayoutParams().height);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) page.findViewById(R.id.webview)).getSettings().getMixedContentMode());
        // Timeline is shown only for the cloud URL; live and album pages hide it.
        assertEquals(View.GONE, page.findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.GONE, pilot("https://x.example/album").get().findViewById(R.id.timeline_layout).getVisibility());
        assertEquals(View.VISIBLE, pilot("https://x.example/cloud").get().findViewById(R.id.timeline_layout).getVisibility());

        page.findViewById(R.id.head_back_image).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void livePlayShowsFramesAndPlaysSound() throws Exception {
        List<byte[]> sound = new CopyOnWriteArrayList<>();
        // Collects every buffer written to any AudioTrack, across the player's threads.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.add(data));
        ActivityController<Sp2pPilotActivity> controller = pilot("https://x.example/live");
        Sp2pPilotActivity page = controller.get();
        page.initPlayer("sp2p://live/dev1");
        ImageView screen = screen(page);
        View loading = ((Sp2pPlayer) page.findViewById(R.id.player)).getChildAt(1);
        // Waits for a drawn frame, some sound, and the loading view hidden.
        waitFor("a frame and sound", () -> screen.getDrawable() != null && !sound.isEmpty()
                && loading.getVisibility() == View.INVISIBLE);
        assertEquals(320, sound.get(0).length);

        controller.pause().stop().destroy();
        // Gives the player's threads time to wind down, then runs what they posted, so the screen
        // holds the last frame before it is compared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        File snapshot = File.createTempFile("frame", ".yuv");
        assertEquals(snapshot.getPath(), page.snapshot(snapshot.getPath()));
        // Converts the saved YUV frame the same way and compares its colours with the shown
        // bitmap.
        int[] expected = new YUV420(1920, 1080).convertYUVtoRGB(Files.readAllBytes(snapshot.toPath()));
        Bitmap shown = ((BitmapDrawable) screen.getDrawable()).getBitmap();
        assertEquals(1920, shown.getWidth());
        assertEquals(1080, shown.getHeight());
        // Sampling every 7919th pixel spreads the checks over rows and columns; e.g. p = 7919
        // checks x = 239, y = 4.
        for (int p = 0; p < expected.length; p += 7919) {
            assertEquals(expected[p], shown.getPixel(p % 1920, p / 1920));
        }
    }

    @Test
    public void refusedStartLeavesThePlayerIdle() throws Exception {
        long mark = mark();
        ActivityController<Sp2pPilotActivity> controller = pilot("https://x.example/live");
        controller.get().initPlayer("");
        // An empty address makes the library's start report -1.
        assertTrue(since(mark).contains("start  -> -1"));
        // Waits briefly and runs posted work, to be sure that no frame arrives later.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen(controller.get()).getDrawable());
        controller.pause().stop().destroy();
    }

    @Test
    public void albumPlayAndSnapshotReachTheLibrary() throws Exception {
        long mark = mark();
        ActivityController<Sp2pPilotActivity> controller = pilot("https://x.example/album");
        Sp2pPilotActivity page = controller.get();
        page.initPlayer("sp2p://album/dev2");
        page.cloudPbAlbumStart("/sdcard/DCIM/clip.mp4");
        // The album path reaches the library synchronously, so the log is checked without waiting.
        assertTrue(since(mark).contains("plays album:/sdcard/DCIM/clip.mp4"));
        Sp2pPlayer player = page.findViewById(R.id.player);
        waitFor("a frame", () -> player.getPlayStatus() == 5);
        File file = File.createTempFile("snap", ".yuv");
        assertEquals(file.getPath(), page.snapshot(file.getPath()));
        // One YUV 4:2:0 frame of 1920 × 1080 is 1920 × 1080 × 3 / 2 = 3,110,400 bytes.
        assertEquals(1920 * 1080 * 3 / 2, file.length());
        Sp2pWebActivity web = Robolectric.buildActivity(Sp2pWebActivity.class).setup().get();
        // A web page's snapshot also returns the path it was given.
        assertEquals(file.getPath() + "2", web.snapshot(file.getPath() + "2"));
        controller.pause().stop().destroy();
        assertTrue(since(mark).contains("quit"));
        // The same player object can start again after quit and still produce frames.
        player.start("sp2p://album/dev3");
        waitFor("a frame after a restart", () -> player.getPlayStatus() == 5);
        player.quit();
    }

    @Test
    public void voiceTalkSendsRecordedSoundAndRestoresTheVolume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read waits 30 ms and claims to fill the whole request, giving the talk thread
        // steady input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Known volume, so the test can see it dropped to 0 during talk and returned to 7
        // afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        long mark = mark();
        Sp2pPilotActivity page = pilot("https://x.example/live").get();
        page.audioStart("127.0.0.2");
        // Waits for at least two 480-byte sends, 960 bytes in all.
        waitFor("sound sent", () -> since(mark).contains("voice send 127.0.0.2 480 bytes, 960 in all"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.audioStop();
        waitFor("talk closed", () -> since(mark).contains("voice close 127.0.0.2"));
        waitFor("volume restored", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<Sp2pPilotActivity> controller = pilot("https://x.example/live");
        Sp2pPilotActivity denied = controller.get();
        denied.audioStart("127.0.0.1");
        // Without RECORD_AUDIO, audioStart asks for that permission and closes the talk without
        // sending.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        waitFor("denied talk closed", () -> since(mark).contains("voice close 127.0.0.1"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, calling audioStart again sends sound.
        denied.audioStart("127.0.0.1");
        waitFor("sound sent once granted", () -> since(mark).contains("voice send 127.0.0.1"));
        // New mark, so only the close caused by destroying the page is matched, not the earlier
        // denied one.
        long talk = mark();
        controller.pause().stop().destroy();
        // Destroying the page must end an open talk and restore the volume, as audioStop does.
        waitFor("talk closed with the page", () -> since(talk).contains("voice close 127.0.0.1"));
        waitFor("volume restored again", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
    }
}
