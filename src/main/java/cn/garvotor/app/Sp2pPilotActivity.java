/*
 * Hosts a web page alongside a native video player and a recording timeline, with the page driving
 * the player through a JavaScript bridge registered as "pilot". onCreate sizes the player area,
 * configures the WebView and loads the URL from the launch intent. The page then calls initPlayer
 * with a stream address, and that address's prefix decides whether timeline taps start cloud or
 * TF-card playback. Timeline segments arrive as JSON through cloudPbInit or tfInit and are handed
 * to the playback view on the UI thread. Voice talk runs a microphone loop on its own thread until
 * the shared audioStart flag is cleared, and full-screen mode moves the player view into a
 * prepared dialog and back.
 */
package cn.garvotor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.garvotor.android.R;
import cn.garvotor.player.Sp2pJni;
import cn.garvotor.player.Sp2pPlayer;
import cn.garvotor.tool.AnimationLoading;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sp2pPilotActivity extends Activity implements Sp2pPlayer.OnFullClickListener {
    private static final String TAG = "Sp2pPilotView";
    /**
     * Written by bridge calls and onDestroy, read by the recording thread's loop; volatile so the
     * loop sees a cleared flag and exits.
     */
    private volatile boolean audioStart = false;
    // 播放器处于 P2P 连接成功状态时的状态值
    private static final int SPP_PEER_SUCCESS = 5;

    /**
     * Music stream volume saved before talk mutes it, and written back when the recording loop
     * ends.
     */
    private int currentVolume;
    private WebView webView;
    protected AnimationLoading loading;
    private Sp2pPlaybackView playbackView;
    private Sp2pPlayer player;
    private RelativeLayout timeLayout;
    private RelativeLayout playerLayout;

    private boolean isFull = false;
    /**
     * Static so loadLibrary can reach a context; it is only set once onCreate has run.
     */
    private static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pilot_view);
        mContext = getApplicationContext();

        // 动态获取屏幕宽度
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;                // 屏幕宽度（像素）
        // Keeps a 16:9 player area, and multiplying before dividing keeps precision: a width of
        // 1080 gives 1080*1080/1920 = 607 pixels.
        int heightPixels = width * 1080/1920;
        playerLayout = findViewById(R.id.player_relative);
        // 设置播放器高度
        playerLayout.setLayoutParams(new LinearLayout.LayoutParams(width, heightPixels));
        player = findViewById(R.id.player);
        webView = findViewById(R.id.webview);
        loading = findViewById(R.id.loading);

        playbackView = findViewById(R.id.playback);
        timeLayout = findViewById(R.id.timeline_layout);
        backView = findViewById(R.id.head_back_image);

        player.setOnFullClickListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        // Exposes the @JavascriptInterface methods of this activity to page scripts under the name
        // pilot; those calls arrive on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(this, "pilot");
        webView.getSettings().setAppCacheMaxSize(8*1024*1024);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 长按事件由下方监听器拦截
        webView.setLongClickable(true);
        //webview 不加载 https 页面里的 http 内容
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Stays hidden behind the loading animation until the page reports full progress.
        webView.setVisibility(View.INVISIBLE);
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no text selection
                // or context menu.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // 网页加载完成，隐藏 loading 图
                if (progress == 100) {
                    webView.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.INVISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i(TAG, "-MyWebViewClient->onReceivedError()--  errorCode=" + errorCode
                        + "  description=" + description + "  failingUrl=" + failingUrl);
                // Any load error replaces the page with a bundled asset page.
                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load of any page whose certificate check fails instead of
                // proceeding.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });


        Intent intent = this.getIntent();
        String url = "";
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            // The caller must put a "URL" extra; url stays "" only when there is no intent at all.
            url = (String) bundle.get("URL");
        }
        Log.d(TAG, "page url ->" + url);
        webView.loadUrl(url);
        // 直播或相册页面隐藏时间轴
        if (url.indexOf("live") != -1 || url.indexOf("album") != -1) {
            timeLayout.setVisibility(View.GONE);
        }
        // The dialog must exist before onFullClick or onDestroy use it.
        initFullDialog();
        setWindowStyle(false);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // 初始化全屏播放所需的 dialog
    private Dialog dialog;
    public void initFullDialog(){
        // Built once and reused for every full-screen toggle; its window is sized to the display
        // metrics at creation time.
        dialog = new Dialog(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        View decorView = dialog.getWindow().getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialogWindow.setLayout(widthPixels, heightPixels);
        dialog.getWindow().setContentView(R.layout.activity_full);
    }

    // 监听时间轴，根据 url 类型播放云录像或 TF 卡录像
    public void setPlaybackListener(final String url) {
        // The url captured here is the one passed to initPlayer; a later call replaces the
        // listener and with it the routing prefix.
        playbackView.setOnPlaybackViewListener(new Sp2pPlaybackView.PlaybackViewListener() {
            @Override
            public void onValueChanged(String sTime, long timeInMicros) {
            }
            @Override
            public void onVideoStart(String sTime, long timeInMicros) {
                System.out.println("-> onVideoStart timeInMillis=" + sTime
                        + ", timeInMicros=" + timeInMicros);
                if (url.startsWith("scloud")) {
                    // timeInMicros is in microseconds, so dividing by 1000000 gives whole seconds:
                    // 1700000000500000 becomes 1700000000.
                    player.playCloud((int) (timeInMicros / 1000000));
                } else if (url.startsWith("stf")) {
                    // TF playback needs the peer connection, so until the player status equals
                    // SPP_PEER_SUCCESS a tap only shows a custom toast and does nothing else.
                    if (player.getPlayStatus() != SPP_PEER_SUCCESS) {
                        Toast toast = Toast.makeText(Sp2pPilotActivity.this,
                                "正在建立P2P通道...", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.toast_view,null);
                        toast.setView(layout);
                        toast.show();
                        return;
                    }
                    tfStart((int) (timeInMicros / 1000000));
                }
            }

            @Override
            public void onNoneVideo(String sTime, long timeInMicros) {
                System.out.println("-> onNoneVideo timeInMillis=" + sTime
                        + ", timeInMicros=" + timeInMicros);
            }
        });
    }

    // js 调用初始化 player
    @JavascriptInterface
    public void initPlayer(final String url) {
        // Starts the stream, then binds the timeline to this url: an scloud prefix routes taps to
        // cloud playback, stf to TF playback, and any other prefix ignores taps.
        player.start(url);
        setPlaybackListener(url);
    }

    // 初始化云录像时间轴
    @JavascriptInterface
    public void cloudPbInit(String cloudPbInfo) {
        Log.d(TAG, "cloudPbInit: " + cloudPbInfo);
        // Bridge calls arrive off the UI thread, which is why initPlayBack posts its view updates
        // with runOnUiThread.
        initPlayBack(cloudPbInfo);
    }

    // 开始播放云录像
    @JavascriptInterface
    public void cloudPbStart(int iSecond) {
        Log.d(TAG, "cloud play back stamp -> " + iSecond);
        player.playCloud(iSecond);
    }

    // 播放相册视频
    @JavascriptInterface
    public void cloudPbAlbumStart(String url) {
        player.playAlbum(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the page, the native player, any running talk loop (by clearing its flag) and
        // the full-screen dialog.
        webView.destroy();
        player.quit();
        audioStart = false;
        dialog.dismiss();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void initPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //检查是否有录音权限
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                //判断是否需要 向用户解释，为什么要申请该权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                    Log.d("info:", "-----get--Permissions--success--1-");
                } else {
                    Log.d("info:", "-----get--Permissions--success--2-");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);

                }
            }
        }
    }

    // 开启语音对讲
    @JavascriptInterface
    public void audioStart(final String ip) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            System.out.println("no record audio permission");
            initPermission();
        }
        // Recording blocks in a loop, so it runs on its own thread. The permission request above
        // is asynchronous, so this thread may still find no grant and close the voice session at
        // once.
        new Thread(new Runnable() {
            public void run() {
                startGetAudioData(ip);
            }
        }).start();
    }

    // 停止语音对讲
    @JavascriptInterface
    public void audioStop() {
        // Only clears the flag; the recording thread notices on its next pass, then stops the
        // recorder, closes the voice channel and restores the volume.
        audioStart = false;
    }

    @JavascriptInterface
    public String test() {
        return "hello^^";
    }

    // 根据 json 初始化时间轴录像片段
    // 格式 {"code":1,"date":"...","merge":[{"s":...,"e":...}, ...]}
    private void initPlayBack(String json) {
        // A code other than 1 leaves the timeline unchanged, and malformed JSON is logged and
        // likewise ignored.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code != 1) {
                Log.e(TAG, "json code neq 1 error");
                return;
            }
            final List<Sp2pPlaybackView.PlaybackVo> list = new LinkedList<Sp2pPlaybackView.PlaybackVo>();
            JSONArray jsonArray = jsonObject.getJSONArray("merge");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                // Segment bounds s and e come in seconds and are scaled to microseconds with a
                // long multiplier so the product cannot overflow int: s=1700000000 becomes
                // 1700000000000000.
                Sp2pPlaybackView.PlaybackVo playbackVo = new Sp2pPlaybackView.PlaybackVo(
                        1000000L * jo.getInt("s"), 1000000L * jo.getInt("e"),
                        1000L, (byte) 0);
                list.add(playbackVo);
            }
            final String date = jsonObject.getString("date");
            // setVideos and invalidate touch the view, so they run on the UI thread; list and date
            // are final so the runnable can capture them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playbackView.setVideos(list, date);
                    playbackView.invalidate();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 初始化 TF 卡录像时间轴
    @JavascriptInterface
    public void tfInit(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code != 1) {
                Log.e(TAG, "code neq 1 error");
            }
            // The code is checked again inside initPlayBack, which drops the data when it is not
            // 1.
            initPlayBack(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void tfStart(int timestamp) {
        Log.d(TAG, "tfStart: " + timestamp);
        // Unlike timeline taps, a direct call from the page does not check for a P2P connection
        // first.
        player.playTF(timestamp);
    }

    @JavascriptInterface
    public String snapshot(String str) {
        Log.d(TAG, "snapshot data: " + str);
        // Returns whatever string the native snapshot call produces straight back to the page
        // script.
        return Sp2pJni.jniSnapshot(str);
    }

    public void startGetAudioData(String ip) {
        // Returns at once when a talk session is already running, so repeated audioStart calls do
        // not open a second recorder.
        if (audioStart) {
            return;
        }
        // The voice channel is opened before the permission check, which is why the no-permission
        // path below closes it again.
        Sp2pJni.jniVoiceInit(ip);
        audioStart = true;
        int recordBufSize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("not permission");
            audioStart = false;
            Sp2pJni.jniVoiceClose();
            return;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_IN_MONO, // 单声道
                AudioFormat.ENCODING_PCM_16BIT, // 一个采样点16比特-位
                Math.max(recordBufSize, 480));

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // 设置声音大小为0值
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Music volume is muted while talking; the saved value is written back after the loop.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Log.d(TAG, "current volume before talk: " + currentVolume);
        Log.d(TAG, "current volume talking: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        audioRecord.startRecording();
        byte[] bytes = new byte[4096]; // PCM 单声道 8KHZ，每次读取 30ms 长度
        int len = 0;
        while (audioStart) {
            // 480 bytes of 16-bit mono at 8000 Hz is 240 samples, i.e. 30 ms per send; the
            // 4096-byte array is larger than any single read.
            len = audioRecord.read(bytes, 0, 160 * 3);
            if (len <= 0) {
                // Zero or error results are skipped, and the loop keeps polling until audioStart
                // is cleared.
                continue;
            }
            Sp2pJni.jniVoiceSend(bytes, len);
        }
        System.out.println("quit audio\n");
        // Cleanup order: release the microphone, clear the flag so a new session may start, close
        // the native voice channel, then restore the volume.
        audioRecord.stop();
        audioRecord.release();
        audioStart = false;
        Sp2pJni.jniVoiceClose();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "current volume after talk: " + currentVolume);
    }

    private ImageView backView;

    public void setWindowStyle(boolean isFull){
        Window window = getWindow();
        // Full mode hides the status and navigation bars with sticky immersive flags and adds the
        // window full-screen flag.
        if(isFull){
            View decorView = getWindow().getDecorView();
            int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN   // hide statusBar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide navigationBar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸模式，隐藏的区域滑动边缘后返回，再自动隐藏
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOption);
            //以上代码将 隐藏StatusBar和NavigationBar 写在一起，一步到位；

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除状态栏 全屏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);//清除强制非全屏
        }else {
            //便于恢复，将当前的状态栏设置 先保存起来
            int uiVisibility = window.getDecorView().getSystemUiVisibility();
            //设置 windows的状态栏背景颜色
            window.setStatusBarColor(Color.BLACK);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            //恢复 window 底图，与状态栏前景色
            window.getDecorView().setSystemUiVisibility(uiVisibility);
        }
    }

    @Override
    public void onFullClick(boolean isFull) {
        // A view can have only one parent, so the player is detached from one container before
        // being added to the other; removeAllViews empties the whole container, not just the
        // player.
        if(isFull){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerLayout.removeAllViews();
            LinearLayout linearLayout = dialog.getWindow().findViewById(R.id.full_layout);
            linearLayout.addView(player);
            dialog.show();
        }else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LinearLayout linearLayout = dialog.getWindow().findViewById(R.id.full_layout);
            linearLayout.removeAllViews();
            playerLayout.addView(player);

            // hide keeps the dialog for reuse, and onDestroy later dismisses it.
            dialog.hide();
        }
    }


    /**
     * Looks up ReLinker through reflection, so nothing here refers to it directly. Any failure,
     * including a missing class or a null mContext before onCreate has run, falls back to
     * System.loadLibrary.
     */
    public static void loadLibrary(String libraryName) throws UnsatisfiedLinkError, SecurityException, NullPointerException {
        if(null == libraryName){
            // A null name is rejected before either loader is tried.
            throw new NullPointerException("No library name provided.");
        }

        try{

            // 获取 ReLinker
            Class<?> reLinker= mContext.getClassLoader().loadClass("com.getkeepsafe.relinker.ReLinker");

            // 获取 ReLinker.loadListener
            Class<?> listener= mContext.getClassLoader().loadClass("com.getkeepsafe.relinker.ReLinker$LoadListener");

            // 获取 ReLinker.Force 方法
            Method forceMethod= reLinker.getDeclaredMethod("force");

            // 执行 ReLinker.Force 方法，获取二次实例对象
            Object force= forceMethod.invoke(null);

            // 获取 ReLinker.loadLibrary 方法
            Method loadLibrary= force.getClass().getDeclaredMethod("loadLibrary", Context.class, String.class, String.class, listener);

            // 执行 ReLinker.loadLibrary 方法，采用二次实例对象执行非静态方法
            loadLibrary.invoke(force,mContext,libraryName,null,null);
        }catch( Throwable ignore ) {

            // ReLinker 不可用时退回系统加载
            System.loadLibrary(libraryName);
        }
    }


}
