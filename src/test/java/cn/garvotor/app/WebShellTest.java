/*
 * Robolectric tests for Sp2pWebActivity, the screen that hosts a WebView page. Each test builds
 * activities through open, then reads the URL the WebView was told to load. Tests also call its
 * WebViewClient and WebChromeClient directly and inspect the intents it started. Several tests
 * rely on state shared between instances: a value saved with setValue on one activity changes the
 * URL a later one loads, and an event link sent from one page acts on the other open pages.
 * Without a usable url extra, the list page LIST is what loads.
 */
package cn.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.garvotor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    static final String LIST = "https://web.camera-service.example/index/camera20230901/listUserDevice";

    /**
     * Runs the full Robolectric setup lifecycle (create, start, postCreate, resume, visible). A
     * null url leaves the extra out entirely, which is how the tests get the default list page.
     */
    static ActivityController<Sp2pWebActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sp2pWebActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(Sp2pWebActivity.class, intent).setup();
    }

    static String loaded(Sp2pWebActivity activity) {
        // Returns the argument of the WebView shadow's last loadUrl call. It shows what the
        // activity asked for, not a fetched page, because Robolectric loads nothing over the
        // network.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static WebViewClient client(Sp2pWebActivity activity) {
        // Returns the client the activity registered, so tests can call shouldOverrideUrlLoading
        // and onReceivedError as a real WebView would.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void listPageLoadsWithLoadingViewUntilDone() {
        Sp2pWebActivity activity = open(null).get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(LIST, loaded(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
        // The page starts INVISIBLE. Progress of 60 leaves the loading view up, and only progress
        // 100 swaps the loading view and the page.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void sessionCodeIsAppendedOnceAndFollowsReloads() {
        Sp2pWebActivity first = open(null).get();
        // The code set on the first instance is read by an instance created afterwards. It
        // therefore lives outside the activity; valuesAndAppFacts finds it in the __default__
        // preferences.
        first.setValue("session_code", "A1");
        Sp2pWebActivity list = open(null).get();
        assertEquals(LIST + "?session_code=A1", loaded(list));
        first.setValue("session_code", "B2");
        // onEvent(0) reloads the list with the current code, so B2 replaces A1 rather than being
        // appended after it.
        list.onEvent(0);
        assertEquals(LIST + "?session_code=B2", loaded(list));
        Sp2pWebActivity page = open("https://web.camera-service.example/device?id=7").get();
        // The URL already has a query (?id=7), so the code is joined with & instead of ?.
        assertEquals("https://web.camera-service.example/device?id=7&session_code=B2", loaded(page));
    }

    @Test
    public void nonHttpsOrForeignExtraIsIgnored() {
        // An http extra falls back to LIST. No session code is set yet in this test, so no query
        // is added.
        assertEquals(LIST, loaded(open("http://plain.example/page").get()));
        open(null).get().setValue("session_code", "A1");
        // An https URL on another host is also replaced by LIST, which still receives the session
        // code.
        assertEquals(LIST + "?session_code=A1", loaded(open("https://other.example/page").get()));
    }

    @Test
    public void linksOpenPagesAndClosePages() {
        Sp2pWebActivity activity = open(null).get();
        WebView webView = activity.findViewById(R.id.webview);
        // A same-host https link is consumed (returns true) and opened in a new Sp2pWebActivity,
        // while this one stays open.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "https://web.camera-service.example/a"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sp2pWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://web.camera-service.example/a", next.getStringExtra("url"));
        assertFalse(activity.isFinishing());
        // A flag=close link still opens its page, even over http, and also finishes the page that
        // followed it.
        client(activity).shouldOverrideUrlLoading(webView, "http://web.camera-service.example/b?flag=close");
        assertEquals("http://web.camera-service.example/b?flag=close",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        assertTrue(activity.isFinishing());
        // A link to a foreign host is handed to the system as ACTION_VIEW instead of opening a new
        // in-app page.
        client(activity).shouldOverrideUrlLoading(webView, "https://other.example/help");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://other.example/help", next.getDataString());

        // Both bridge links must finish the page. Each one gets a fresh activity because the one
        // above is already finishing.
        for (String close : new String[] {"jsbridge://closePage", "js://close"}) {
            Sp2pWebActivity other = open(null).get();
            client(other).shouldOverrideUrlLoading((WebView) other.findViewById(R.id.webview), close);
            assertTrue(close, other.isFinishing());
        }
    }

    @Test
    public void eventLinkReachesEveryOpenPage() {
        Sp2pWebActivity list = open(null).get();
        ActivityController<Sp2pWebActivity> centerController = open("https://web.camera-service.example/user/center");
        Sp2pWebActivity center = centerController.get();
        WebView centerView = center.findViewById(R.id.webview);
        list.setValue("session_code", "C3");

        // 0a is not a number, so nothing reloads. The list keeps the plain LIST it loaded before
        // C3 was set.
        client(center).shouldOverrideUrlLoading(centerView, "jsbridge://sendEvent?eventCode=0a");
        assertEquals(LIST, loaded(list));
        // eventCode=0 sent from the center page reaches the list instance, which reloads and now
        // picks up C3.
        client(center).shouldOverrideUrlLoading(centerView, "jsbridge://sendEvent?eventCode=0");
        assertEquals(LIST + "?session_code=C3", loaded(list));
        assertFalse(center.isFinishing());

        // eventCode=1 finishes the page that sent it, and the list's last load is plain LIST
        // again, without the session code.
        client(center).shouldOverrideUrlLoading(centerView, "jsbridge://sendEvent?eventCode=1");
        assertTrue(center.isFinishing());
        assertEquals(LIST, loaded(list));

        // With the center page destroyed, the list sends eventCode=1 itself. The call must still
        // complete and leave LIST as the list's last load.
        centerController.pause().stop().destroy();
        client(list).shouldOverrideUrlLoading((WebView) list.findViewById(R.id.webview), "jsbridge://sendEvent?eventCode=1");
        assertEquals(LIST, loaded(list));
    }

    @Test
    public void valuesAndAppFacts() {
        Sp2pWebActivity activity = open(null).get();
        // A key that was never set reads as an empty string, not null.
        assertEquals("", activity.getValue("missing"));
        activity.setValue("k", "v");
        assertEquals("v", activity.getValue("k"));
        // Values are stored in the shared preferences file __default__, which is why separate
        // activity instances see each other's values.
        assertEquals("v", RuntimeEnvironment.getApplication()
                .getSharedPreferences("__default__", Context.MODE_PRIVATE).getString("k", null));

        assertEquals(0, activity.getPlatform());
        assertEquals(1, activity.getBuild());
        assertEquals("1.0.0", activity.getVersion());
        assertEquals("haha+x", activity.test("x"));
        String id = activity.getDeviceId_2();
        assertFalse(id.isEmpty());
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(id, activity.getDeviceId_2());
    }

    @Test
    public void ssidAsksForLocationAndDropsQuotes() {
        Sp2pWebActivity activity = open(null).get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports an SSID wrapped in quotes, so the shadow is given one that way and
        // getSSID must strip them.
        shadowOf(info).setSSID("\"Home Net\"");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("Home Net", activity.getSSID());
        // Without ACCESS_FINE_LOCATION, getSSID still returns the name under Robolectric but also
        // requests the permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Sp2pWebActivity granted = open(null).get();
        assertEquals("Home Net", granted.getSSID());
        // Once the permission is granted, no request is made.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void statusBarColourAndModes() {
        Sp2pWebActivity activity = open(null).get();
        View decor = activity.getWindow().getDecorView();
        // The colour is given without alpha and the window receives it opaque: 0x123456 becomes
        // 0xff123456. Mode 0 sets only the light status bar flag.
        activity.setbar(0x123456, 0);
        assertEquals(0xff123456, activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        // Mode 1 clears the system UI flags and does not turn on FLAG_FULLSCREEN. Mode 2 sets
        // FLAG_FULLSCREEN.
        activity.setbar(0x000000, 1);
        assertEquals(0, decor.getSystemUiVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setbar(0xffffff, 2);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void loadErrorShowsErrorPage() {
        Sp2pWebActivity activity = open(null).get();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The activity replaces the failed page with the
        // bundled error.html asset.
        client(activity).onReceivedError((WebView) activity.findViewById(R.id.webview), -2, "host lookup", LIST);
        assertEquals("file:///android_asset/error.html", loaded(activity));
    }
}
