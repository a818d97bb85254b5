/*
 * A view that plays one stream. start opens a native session, and a timer then polls video and
 * audio from it every 10 ms. Video frames are converted from YUV to a bitmap and shown in the
 * image view, while PCM audio goes to an AudioTrack. Views are only changed through the
 * main-thread handler. A loading animation appears whenever no frame has arrived for two seconds,
 * and a button toggles a rotated full-screen layout and reports the change to a listener.
 */
package cn.garvotor.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.garvotor.android.R;
import cn.garvotor.tool.AnimationLoading;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Sp2pPlayer extends RelativeLayout {
    private static final String TAG          = "Sp2pPlayer";
    /**
     * The native session id from jniStart. The playback, status and quit calls all pass it on.
     */
    private              int    id;
    private              Timer  refreshTimer;
    private              ImageView iv;
    private              AudioTrack         audioTrack;
    private              RelativeLayout             bottomBar;
    private              boolean           isFull = false;
    private              ImageView fullBtn;
    private              AnimationLoading loading;
    private OnFullClickListener onFullClickListener;
    private              Context context;
    /**
     * Set once start succeeds and cleared by quit, which does nothing while it is false.
     */
    private          boolean          isStart = false;

    public interface OnFullClickListener {
        void onFullClick(boolean isChecked);
    }

    public Sp2pPlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        iv = new ImageView(context);
        iv.setLayoutParams(imageParams);
        addView(iv, 0);

        loading = new AnimationLoading(context);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(90, 90);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(loadingParams);
        addView(loading, 1);

        bottomBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160);
        barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(barParams);
        addView(bottomBar, 2);

        fullBtn = new ImageView(context);
        fullBtn.setBackgroundResource(R.mipmap.ic_action_full);
        RelativeLayout.LayoutParams fullBtnParams = new RelativeLayout.LayoutParams(100, 100);
        fullBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fullBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fullBtnParams.setMargins(0, 0, 30, 0);
        fullBtn.setLayoutParams(fullBtnParams);
        fullBtn.setAlpha(0.6f);
        bottomBar.addView(fullBtn);

        fullBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full screen rotates the whole view by 90° and swaps width and height. On a
                // 1080×2340 screen the layout becomes 2340 wide and 1080 high, so after rotation
                // it covers the display.
                isFull = !isFull;
                if(isFull) {
                    fullBtn.setBackgroundResource(R.mipmap.ic_action_full_exit);

                    setRotation(90);

                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int w = dm.widthPixels;
                    int h = dm.heightPixels;

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(h, w);

                    setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(h, w);
                    iv.setLayoutParams(imageParams);
                } else {
                    fullBtn.setBackgroundResource(R.mipmap.ic_action_full);
                    setRotation(0);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(imageParams);
                }
                if(onFullClickListener != null) {
                    onFullClickListener.onFullClick(isFull);
                }
            }
        });
    }

    /**
     * Handler on the main looper: the timer thread posts every view change through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public void start(final String url) {
        // -1 means the session did not start, and then nothing else happens.
        id = Sp2pJni.jniStart(url);
        if(id != -1) {
            // A timer that already exists keeps running and simply reads the new id from the
            // field; quit nulls it so the next start builds a fresh timer and AudioTrack.
            if (refreshTimer == null) {
                initAudioTrack();
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    // Starting at 0 means the two-second check already passes on the first tick
                    // without a frame, so the loading animation shows right away.
                    private int lastFrameTime = 0;
                    @Override
                    public void run() {
                        //triggered every 10ms
                        byte[] out = Sp2pJni.jniGetVideo(id);
                        if (out != null) {
                            // Every frame is assumed to be 1920×1080.
                            if (loading.isShown()){
                                showLoading(View.INVISIBLE);
                            }
                            render(out, 1920, 1080);
                            lastFrameTime = (int) (System.currentTimeMillis() / 1000);
                        }

                        // 超过2秒没有视频帧时显示加载动画
                        if(((int) (System.currentTimeMillis() / 1000) - lastFrameTime) >= 2) {
                            if(!loading.isShown()) {
                                showLoading(View.VISIBLE);
                            }
                        }

                        out = Sp2pJni.jniGetAudio(id);
                        if (out != null) {
                            // In streaming mode this write blocks until the samples are queued,
                            // which delays the next poll.
                            audioTrack.write(out, 0, out.length);
                        }
                    }
                }, new Date(), 10);
            }
            isStart = true;
        }
    }

    /**
     * Runs the visibility change on the main thread, since the caller is the timer thread.
     */
    private void showLoading(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(visibility);
            }
        });
    }

    public void playCloud(final int pts) {
       Sp2pJni.jniPlayCloud(id, pts);
    }

    public void playTF(final int pts) {
        Sp2pJni.jniPlayTF(id, pts);
    }

    public int getPlayStatus() {
        return Sp2pJni.jniGetStatus(id);
    }

    public void playAlbum(String path) {
        Sp2pJni.jniPlayAlbum(id, path);
    }

    public void quit() {
        if(!isStart) {
            Log.d(TAG, "player has not start");
            return;
        }

        if(refreshTimer != null) {
            // Cancelling first stops the polling before the native session and the AudioTrack are
            // released.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        Sp2pJni.jniQuit(id);
        audioTrack.stop();
        audioTrack.release();
        isStart = false;
    }

    void render(byte[] yuv420, int w, int h) {
        // Decodes on the timer thread and posts only the finished ARGB_8888 bitmap to the main
        // thread.
        YUV420 yuv = new YUV420(w, h);
        int [] rgb = yuv.convertYUVtoRGB(yuv420);
        final Bitmap bmp = Bitmap.createBitmap(rgb, w, h, Bitmap.Config.ARGB_8888);

        handler.post(new Runnable() {
            @Override
            public void run() {
                iv.setImageBitmap(bmp);
            }
        });
    }

    public void initAudioTrack() {
        // 8000 Hz mono 16-bit PCM with a 4096-byte buffer, which is 2048 samples or about 256 ms
        // of audio. play() is called now, so written data sounds at once.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void setOnFullClickListener(OnFullClickListener onFullClickListener) {
        this.onFullClickListener = onFullClickListener;
    }
}
