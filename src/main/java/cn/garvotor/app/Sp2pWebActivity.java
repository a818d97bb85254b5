package cn.garvotor.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.garvotor.android.R;
import cn.garvotor.player.Sp2pJni;
import cn.garvotor.tool.AnimationLoading;
import cn.garvotor.tool.CameraActivity;
import cn.garvotor.tool.DeviceInfo;
import cn.garvotor.tool.DownloadUtil;
import cn.garvotor.tool.PackageInstall;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

public class Sp2pWebActivity extends AppCompatActivity implements Sp2pListenerInterface {
    /**
     * Holds the address last built by loadWithSession, including the session query; onEvent
     * matches substrings of it to decide what an event means for this page.
     */
    private String url = "https://web.camera-service.example/index/camera20230901/listUserDevice";
    protected AnimationLoading loading;
    private static final String TAG = "WebActivity";
    /**
     * Its host is the only one isServiceUrl accepts, and it is the fallback page when no usable
     * url extra is given.
     */
    private static final String DOMAIN_URL = "https://web.camera-service.example/index/camera20230901/listUserDevice";

    //存储权限
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in force when the layout is inflated.
        setTheme(R.style.Theme_sp2p_android);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        webView         = findViewById(R.id.webview);
        loading         = findViewById(R.id.loading);
        WebSettings   s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAppCacheEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // An https page here cannot pull in plain-http subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        // 设置AppCache最大缓存值
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Stays hidden, with the loading animation showing, until onProgressChanged reports 100.
        webView.setVisibility(View.INVISIBLE);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press suppresses the WebView's default long-press handling,
                // such as text selection.
                return true;
            }
        });
        // Every @JavascriptInterface method below becomes callable from page scripts as
        // window.web.
        webView.addJavascriptInterface(this, "web");
        // Must run before loadUrl because it is what fills in url.
        loadWithSession();
        Log.d(TAG, "load url -> " + url);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Reaching 100 is the only place the page is revealed, including after reload()
                // hides it again.
                if(newProgress == 100) {
                    webView.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.INVISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("", "->" + url);

                // 对特殊协议进行拦截处理
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme.equals("http") || scheme.equals("https")) {
                    String flag = uri.getQueryParameter("flag");
                    startWeb(url);
                    if (flag != null && flag.equals("close")) {
                        finish();
                    }
                } else if(scheme.equals("jsbridge")) {
                    String authority = uri.getAuthority();
                    Log.d(TAG, " uri.getAuthority -> " + authority);
                    if (authority.equals("sendEvent")) {
                        String eventCode = uri.getQueryParameter("eventCode");
                        if (eventCode != null && isNumeric(eventCode)) {
                            Sp2pListener.notify(Integer.parseInt(eventCode));
                        }
                    } else if (authority.equals("closePage")) {
                        finish();
                    }
                } else {
                    if (scheme.equals("js") && uri.getAuthority().equals("close")) {
                        finish();
                    }
                }



                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //自定义加载错误的页面
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i(TAG, "-MyWebViewClient->onReceivedError()--" + "  errorCode=" + errorCode + "  description=" + description + "  failingUrl=" + failingUrl);
                // Loads the bundled asset page into the same WebView in place of the failed page.
                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling means a page with a certificate error is not shown at all.
                handler.cancel(); //证书校验失败，取消加载

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        // Registered here and removed in onDestroy, so events reach this screen only while it
        // exists.
        Sp2pListener.addListener(this);
        // -1 has all bits set, so the status bar becomes opaque white (0xffffffff), and content
        // mode 0 asks for dark status-bar icons.
        setbar(-1, 0);
    }

    // 获取连接的wifi名前申请定位权限
    private void initPermission() {
        // Asks for fine location on Android 6.0 and later when it is not yet granted, using
        // request code 1. The rationale branch and the other branch send the same request. The
        // request is asynchronous: this method returns before the user answers, and the answer
        // arrives in onRequestPermissionsResult.
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有授予该权限，就去请求
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // 用户曾经拒绝过这个权限请求
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
                Log.d("info:","-----get--Permissions--success--1-");
            } else {
                //申请ACCESS_FINE_LOCATION权限
                Log.d("info:","-----get--Permissions--success--2-");
                ActivityCompat.requestPermissions(this, new String[]{permission},1);
            }
        }
    }

    // 权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the location request from initPermission and code 2 is a storage request.
        // permissions and grantResults are parallel arrays, and a toast is shown for each one
        // denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                for (int i = 0; i < permissions.length; i++) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //同意了权限
                        Log.d("info:","-----get--Permissions--success--3-");
                    } else {
                        Toast.makeText(this , "请在设置中更改定位权限" , Toast.LENGTH_SHORT).show();
                        Log.d("info:","-----get--Permissions--success--4-");
                    }
                }
            }
            break;
            case 2:{
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("info:","-----get--Permissions--success--3-");
                    }else {
                        Toast.makeText(this , "请在设置中更改存储权限" , Toast.LENGTH_SHORT).show();
                        Log.d("info:","-----get--Permissions--success--4-");
                    }
                }
            }
            break;
            default:
                break;
        }

    }
    private String getConnectWifiSsid() {
        // Reads the SSID of the current Wi-Fi connection from the application context's
        // WifiManager.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo------",wifiInfo.toString());
        Log.d("SSID------",wifiInfo.getSSID());

        return wifiInfo.getSSID();
    }
    /**
     * 判断字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        // Scans from the end and rejects any character outside '0'..'9'. "42" gives true, while
        // "-1" and "4.2" give false. An empty string gives true because the loop never runs.
        for (int i = str.length(); --i >= 0; ) {
            char   c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }


    protected void startWeb(String url) {
        // A service-host link reopens this activity with a url extra, which loadWithSession
        // accepts only if it also starts with "https".
        if (!isServiceUrl(url)) {
            // 其他站点交给浏览器打开，不带 session 与 JS 接口
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        Intent i = new Intent(getApplicationContext(), Sp2pWebActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    private void loadWithSession() {
        // Resets to DOMAIN_URL on every call, so repeated reloads do not stack session parameters.
        // With session_code abc, DOMAIN_URL (no '?') becomes …/listUserDevice?session_code=abc,
        // and a url already holding ?a=1 gets &session_code=abc. When nothing is stored, getValue
        // returns "" and nothing is appended.
        url = DOMAIN_URL;
        if(getIntent() != null && getIntent().getExtras() != null) {
            String custurl = (String) getIntent().getExtras().get("url");
            if(custurl != null && custurl.startsWith("https") && isServiceUrl(custurl)) {
                url = custurl;
            }
        }
        String session_code = getValue("session_code");

        if(url != null && session_code != null && !session_code.equals("")) {
            if(url.indexOf("?") != -1) {
                url += "&";
            } else {
                url += "?";
            }
            url += "session_code" + "=" + getValue("session_code");
        }
    }

    private static boolean isServiceUrl(String url) {
        // Requires an exact host match with DOMAIN_URL, so any other host, including a subdomain,
        // fails, and a string with no host gives false.
        String host = Uri.parse(url).getHost();
        return host != null && host.equals(Uri.parse(DOMAIN_URL).getHost());
    }

    @JavascriptInterface
    public void reload()
    {
        // JavaScript bridge calls arrive off the UI thread, so the WebView work is posted to it.
        // The page is hidden and the loading animation shown until progress reaches 100 again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                loadWithSession();
                webView.loadUrl(url);
            }
        });
    }

    @Override
    protected void onDestroy() {
        webView.removeAllViews();
        webView.destroy();
        // Unregistering keeps Sp2pListener from calling onEvent on a destroyed activity.
        Sp2pListener.removeListener(this);
        super.onDestroy();

    }

    @JavascriptInterface
    public void setbar(final int color, final int content_color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = Sp2pWebActivity.this.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // ORing with 0xff000000 forces full opacity, so 0x3366cc becomes 0xff3366cc.
                window.setStatusBarColor( 0xff000000 | color);
                if (content_color == 0) {
                    // setSystemUiVisibility replaces all flags, so for modes 0 and 1 the layout
                    // flags set above are overwritten. Mode 2 and any other value keep them, and
                    // mode 2 also makes the window fullscreen.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else if (content_color == 1){
                    getWindow().getDecorView().setSystemUiVisibility(0);
                } else if (content_color == 2){
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

    }

    @JavascriptInterface
    public void startPlayer(String url) {
        // Hands the stream address to Sp2pPilotActivity under the extra key "URL", unlike the
        // "url" key used elsewhere.
        Log.d(TAG,"startPlayer: url -> " + url);
        Intent i = new Intent(getApplicationContext(), Sp2pPilotActivity.class);
        i.putExtra("URL", url);
        startActivity(i);
    }
    @JavascriptInterface
    public int getPlatform() {
        return 0;
    }
    @JavascriptInterface
    public int getBuild() {
        // Returns the app's version code from DeviceInfo.
        return DeviceInfo.getVersionCode(this);
    }
    @JavascriptInterface
    public void openCamera(String url) {
        Intent i = new Intent(getApplicationContext(), CameraActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }
    @JavascriptInterface
    public String getVersion() {
        return DeviceInfo.getVersionName(this); //只返回版本名
    }
    // 获取连接的wifi名
    @JavascriptInterface
    public String getSSID() {
        // Triggers the location request without waiting for its result, then strips the double
        // quotes Android wraps around the name, so "\"MyWifi\"" becomes MyWifi.
        initPermission();
        return getConnectWifiSsid().replace("\"","");
    }
    @JavascriptInterface
    public void upgrade(String url) {
        // Saves into the app's own external Downloads directory under a random UUID name, so two
        // downloads never overwrite each other. The APK is installed only after isSignedAsThisApp
        // accepts it; a mismatching file is deleted, and failures are only printed.
        File file = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        DownloadUtil.get().download(url, file.getAbsolutePath(), UUID.randomUUID().toString() + ".apk",
                new DownloadUtil.OnDownloadListener(){
                    @Override
                    public void onDownloadSuccess(File file) {
                        System.out.println("donwload success ->" + file.getAbsolutePath());
                        if (!isSignedAsThisApp(file)) {
                            Log.w(TAG, "apk signature mismatch -> " + file.getAbsolutePath());
                            file.delete();
                            return;
                        }
                        PackageInstall.install(getApplicationContext(), file);
                    }
                    /**
                     * 下载进度
                     * */
                    @Override
                    public void onDownloading(int progress) {
                        System.out.println("download progress -> " + progress);
                    }
                    /**
                     * 下载异常信息
                     * */
                    @Override
                    public void onDownloadFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
    }
    private boolean isSignedAsThisApp(File apk) {
        // Accepts the archive only if it parses, carries at least one signature, has this app's
        // package name, and its signature array equals the installed app's element by element in
        // order. If the installed package cannot be looked up, the result is false.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String snapshot(final String path) {
        // Returns whatever string the native library produces for the given path.
        return Sp2pJni.jniSnapshot(path);
    }

    @JavascriptInterface
    public String getDeviceId_2() {
        // Returns the static device id kept on MainApplication.
        return MainApplication.deviceId;
    }

    @JavascriptInterface
    public void setValue(String key, String value) {
        // Writes to the private preferences file "__default__", the same store getValue and
        // loadWithSession read. apply() updates memory at once and writes to disk in the
        // background. Setting "session_code" here changes the url built on the next load; only the
        // key is logged.
        SharedPreferences sp = getSharedPreferences("__default__", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
        Log.d(TAG, "store success -> key=" + key);
    }

    /* Get value from shared preferences by key */
    @JavascriptInterface
    public String getValue(String key) {
        // A missing key yields "" rather than null.
        SharedPreferences sharedPreferences = getSharedPreferences("__default__", MODE_PRIVATE);
        String value = sharedPreferences.getString(key, "");
        Log.d(TAG, "get store success -> key=" + key);
        return value;
    }


    @JavascriptInterface
    public String test(String tt)
    {
        return "haha+" + tt;
    }

    /*
     * 	接收从java监听过来的事件
     *  0 重新加载请求
     *  1 设备刷新
     * */
    @Override
    public void onEvent(int eventCode) {
        // Event 0 reloads only while the device list is shown. Event 1 closes a user/center page,
        // or reloads the device list by loading DOMAIN_URL directly; that path adds no
        // session_code and leaves the url field unchanged.
        Log.d(TAG, "eventCode -> " + eventCode + " url ->" + url);
        if(eventCode == 0) {
            if(url.indexOf("listUserDevice") != -1) {
                reload();
            }
        } else if(eventCode == 1) {
            if(url.indexOf("user/center") != -1) {
                finish();
            } else if(url.indexOf("listUserDevice") != -1){
                webView.loadUrl(DOMAIN_URL);
            }
        }

    }

}
