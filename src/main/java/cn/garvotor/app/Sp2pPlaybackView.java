/*
 * Draws one day as a ruler showing an hour across its width, with recorded segments as bars and
 * the cursor time pinned at the centre. setVideos picks the day and the segments. A touch drag
 * changes cursorSeconds, from which xOf places every bar and tick. The listener hears the time on
 * each move, then once more on release, where inVideo decides between onVideoStart and
 * onNoneVideo. Internally times are whole seconds, while segments and listener values are
 * microseconds.
 */
package cn.garvotor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Time ruler of one day with its recorded segments and a centre cursor. Dragging it sideways
 * moves the time; when the drag ends the cursor time either starts a segment or has no video.
 */
public class Sp2pPlaybackView extends View {
    private static final long MICROS_PER_SECOND = 1000000L;
    private static final long DAY_SECONDS = 24 * 3600;
    // seconds that the view's width shows
    private static final long VISIBLE_SECONDS = 3600;

    public interface PlaybackViewListener {
        void onValueChanged(String sTime, long timeInMicros);

        void onVideoStart(String sTime, long timeInMicros);

        void onNoneVideo(String sTime, long timeInMicros);
    }

    /** A recorded segment, its start and end in microseconds. */
    public static class PlaybackVo {
        public final long startMicros;
        public final long endMicros;
        public final long size;
        public final byte type;

        public PlaybackVo(long startMicros, long endMicros, long size, byte type) {
            this.startMicros = startMicros;
            this.endMicros = endMicros;
            this.size = size;
            this.type = type;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private List<PlaybackVo> videos = new ArrayList<>();
    private PlaybackViewListener listener;
    /**
     * Local midnight of the shown day, in epoch seconds; clamp keeps the cursor inside that day.
     */
    private long dayStartSeconds;
    private long cursorSeconds;
    /**
     * X of the previous touch event, so each move shifts the time only by the distance since the
     * last one.
     */
    private float lastX;

    public Sp2pPlaybackView(Context context) {
        this(context, null);
    }

    public Sp2pPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(24);
        // Until setVideos names another day, the ruler shows today in the default time zone.
        setDay(System.currentTimeMillis() / 1000);
    }

    public void setOnPlaybackViewListener(PlaybackViewListener listener) {
        this.listener = listener;
    }

    /** Shows the segments of the day named by date (yyyy-MM-dd); the cursor goes to the first. */
    public void setVideos(List<PlaybackVo> videos, String date) {
        // Copied, so later changes to the caller's list don't reach the drawing or inVideo.
        this.videos = new ArrayList<>(videos);
        try {
            // Parsed in the default time zone, the same one setDay's Calendar uses; setDay then
            // puts the cursor at that midnight.
            setDay(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime() / 1000);
        } catch (ParseException e) {
            // an unreadable date keeps the day shown
        }
        // With no segments the cursor stays at midnight, or where it was if the date couldn't be
        // read; a first segment starting on another day is clamped to this day's nearest edge.
        if (!videos.isEmpty()) {
            cursorSeconds = clamp(videos.get(0).startMicros / MICROS_PER_SECOND);
        }
        invalidate();
    }

    /** Shows the day that holds the given time, the cursor at its start. */
    private void setDay(long seconds) {
        // Zeroing the time fields of a default-zone Calendar gives local midnight, e.g. 15:42:10
        // becomes 00:00:00 of the same date.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        dayStartSeconds = day.getTimeInMillis() / 1000;
        cursorSeconds = dayStartSeconds;
    }

    private long clamp(long seconds) {
        // Allowed range is midnight to 23:59:59 inclusive, so the cursor never reaches the next
        // day.
        return Math.max(dayStartSeconds, Math.min(dayStartSeconds + DAY_SECONDS - 1, seconds));
    }

    private float pixelsPerSecond() {
        // E.g. a width of 1080 px gives 0.3 px a second; before layout the width is 0, and max(1,
        // ...) keeps this divisor above zero for onTouchEvent.
        return Math.max(1, getWidth()) / (float) VISIBLE_SECONDS;
    }

    private float xOf(long seconds) {
        // E.g. with width 1080, a time 600 s after the cursor lands at 540 + 600 × 0.3 = 720 px.
        return getWidth() / 2f + (seconds - cursorSeconds) * pixelsPerSecond();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Content follows the finger, so dragging right goes back in time: at 0.3 px a
                // second, moving 90 px left adds 300 s. Each step is rounded to whole seconds.
                cursorSeconds = clamp(cursorSeconds - Math.round((event.getX() - lastX) / pixelsPerSecond()));
                lastX = event.getX();
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(timeText(), cursorSeconds * MICROS_PER_SECOND);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    long micros = cursorSeconds * MICROS_PER_SECOND;
                    if (inVideo(micros)) {
                        listener.onVideoStart(timeText(), micros);
                    } else {
                        listener.onNoneVideo(timeText(), micros);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean inVideo(long micros) {
        for (PlaybackVo vo : videos) {
            // Both ends count as inside, so a cursor exactly on a segment's end still starts
            // playback.
            if (micros >= vo.startMicros && micros <= vo.endMicros) {
                return true;
            }
        }
        return false;
    }

    private String timeText() {
        return timeFormat.format(new Date(cursorSeconds * 1000));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        canvas.drawColor(Color.rgb(0x30, 0x30, 0x30));
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        for (PlaybackVo vo : videos) {
            // Segment ends are cut to whole seconds before placing; the bars fill the lower half.
            canvas.drawRect(xOf(vo.startMicros / MICROS_PER_SECOND), h / 2f,
                    xOf(vo.endMicros / MICROS_PER_SECOND), h, paint);
        }
        paint.setColor(Color.WHITE);
        // Ticks every 600 s from midnight through the next midnight, skipping those off screen;
        // hour ticks reach half height and get an HH:mm label, the rest a quarter.
        for (long t = dayStartSeconds; t <= dayStartSeconds + DAY_SECONDS; t += 600) {
            float x = xOf(t);
            if (x < 0 || x > getWidth()) {
                continue;
            }
            boolean hour = (t - dayStartSeconds) % 3600 == 0;
            canvas.drawLine(x, h, x, hour ? h / 2f : h * 3 / 4f, paint);
            if (hour) {
                canvas.drawText(hourFormat.format(new Date(t * 1000)), x + 4, h / 2f - 4, paint);
            }
        }
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        // A 4 px cursor bar drawn after the segments and ticks so it lies over them; the cursor
        // time goes top left, its baseline one text size down.
        canvas.drawRect(getWidth() / 2f - 2, 0, getWidth() / 2f + 2, h, paint);
        canvas.drawText(timeText(), 8, paint.getTextSize(), paint);
    }
}
