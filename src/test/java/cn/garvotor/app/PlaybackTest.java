/*
 * Drives Sp2pPilotActivity's timeline and full-screen button the way a user would. The page's
 * bridge methods get segment JSON, drag touches the ruler, and the log lines checked through
 * Sp2pLog show whether playback was asked for, and of which kind and time.
 */
package cn.garvotor.app;

import static cn.garvotor.Sp2pLog.mark;
import static cn.garvotor.Sp2pLog.since;
import static cn.garvotor.Sp2pLog.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.garvotor.android.R;
import cn.garvotor.player.Sp2pPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String DATE = "2026-12-14";

    /**
     * Midnight in the default time zone, the same zone the ruler uses for its day.
     */
    static long dayStart(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime() / 1000;
    }

    /** Two ten-minute segments, at 08:00 and 09:00 of the day. */
    static String json(int code, String date) throws Exception {
        // JSON with code, date and a merge list of {s, e} in epoch seconds: s = midnight + 28800,
        // e = s + 600, then s + 3600 to s + 4200.
        long s = dayStart(date) + 8 * 3600;
        return "{\"code\":" + code + ",\"date\":\"" + date + "\",\"merge\":[{\"s\":" + s + ",\"e\":" + (s + 600)
                + "},{\"s\":" + (s + 3600) + ",\"e\":" + (s + 4200) + "}]}";
    }

    /** Drags the timeline so that its time moves on by the given seconds. */
    static void drag(Sp2pPilotActivity page, int seconds) {
        View timeline = page.findViewById(R.id.playback);
        float x = timeline.getWidth() / 2f;
        // Matches the ruler's 3600 s across the width: with width 1080 and 300 s, the finger goes
        // from 540 to 450, i.e. 90 px left.
        float to = x - seconds * timeline.getWidth() / 3600f;
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Two moves, half way and then the rest, exercise the view's step-by-step lastX update
        // before the release.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + to) / 2, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void cloudTimelinePlaysTheSegmentUnderTheCursor() throws Exception {
        long first = dayStart(DATE) + 8 * 3600;
        Sp2pPilotActivity page = PlayerTest.pilot("https://x.example/cloud").get();
        page.initPlayer("scloud://dev/cloud");
        // The cursor starts on the first segment, so a 300 s drag ends at 08:05, inside it.
        page.cloudPbInit(json(1, DATE));
        long mark = mark();
        drag(page, 300);
        assertTrue(since(mark).contains("plays cloud: at " + (first + 300)));
        mark = mark();
        // From 08:05 on to 08:30, which falls in the gap between the segments, so release asks for
        // nothing.
        drag(page, 1500);
        assertFalse(since(mark).contains("plays"));
        // Called directly, playback starts at the given second without any drag; the earlier mark
        // is kept, and it already held no plays.
        page.cloudPbStart((int) first);
        assertTrue(since(mark).contains("plays cloud: at " + first));
        ((Sp2pPlayer) page.findViewById(R.id.player)).quit();
    }

    @Test
    public void timelineWithCodeOtherThanOneStaysEmpty() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long mark = mark();
        Sp2pPilotActivity page = PlayerTest.pilot("https://x.example/cloud").get();
        page.initPlayer("scloud://dev/cloud");
        // Code 0 must leave the ruler empty; using today's date keeps the view's starting day, so
        // the drag from midnight ends at 08:05, where the first segment would lie, whether or not
        // the date was applied.
        page.cloudPbInit(json(0, today));
        drag(page, 8 * 3600 + 300);
        assertFalse(since(mark).contains("plays"));
        ((Sp2pPlayer) page.findViewById(R.id.player)).quit();
    }

    @Test
    public void tfTimelinePlaysOnlyOverAnOpenChannel() throws Exception {
        long first = dayStart(DATE) + 8 * 3600;
        Sp2pPilotActivity page = PlayerTest.pilot("https://x.example/tf").get();
        page.initPlayer("stf://dev/tf");
        page.tfInit(json(1, DATE));
        Sp2pPlayer player = page.findViewById(R.id.player);
        // Drags only once the player has reached status 5.
        waitFor("the P2P channel", () -> player.getPlayStatus() == 5);
        long mark = mark();
        drag(page, 300);
        assertTrue(since(mark).contains("plays tf: at " + (first + 300)));
        assertEquals(0, ShadowToast.shownToastCount());

        // After quit, a drag onto a segment must not play and must show the toast_p2p text
        // instead.
        player.quit();
        mark = mark();
        drag(page, 60);
        assertFalse(since(mark).contains("plays"));
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(page.getString(R.string.toast_p2p), toast.getText().toString());
    }

    @Test
    public void fullScreenRoundTrip() {
        ActivityController<Sp2pPilotActivity> controller = PlayerTest.pilot("https://x.example/live");
        Sp2pPilotActivity page = controller.get();
        Sp2pPlayer player = page.findViewById(R.id.player);
        // The full-screen button is the first child of the player's third child.
        View full = ((ViewGroup) player.getChildAt(2)).getChildAt(0);
        ViewGroup inPage = page.findViewById(R.id.player_relative);

        full.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Full screen moves the player out of the page into the dialog's full_layout, rotated 90°,
        // with the exit icon; the second click reverses all of that.
        assertEquals(R.id.full_layout, ((View) player.getParent()).getId());
        assertEquals(0, inPage.getChildCount());
        assertEquals(90f, player.getRotation(), 0);
        assertEquals(R.mipmap.ic_action_full_exit, shadowOf(full.getBackground()).getCreatedFromResId());

        full.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(inPage, player.getParent());
        assertEquals(0f, player.getRotation(), 0);
        assertEquals(R.mipmap.ic_action_full, shadowOf(full.getBackground()).getCreatedFromResId());

        full.performClick();
        // Destroying the page while in full screen must also close the dialog.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
