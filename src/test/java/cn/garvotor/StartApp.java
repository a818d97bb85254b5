/*
 * Smoke test that finds the launcher activity through the package manager instead of naming it,
 * takes it through setup, and prints its class and the URL its WebView last loaded. It asserts
 * nothing, so it passes whenever startup doesn't throw.
 */
package cn.garvotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;


import cn.garvotor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host would: the manifest's launcher activity is created, started,
 * resumed and made visible, and the URL that its WebView loaded is printed.
 * Run alone with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Picks the first activity matching MAIN and LAUNCHER for this package; get(0) throws if
        // the manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends android.app.Activity> activity =
                Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class);
        WebView webView = Robolectric.buildActivity(activity, launch).setup().get().findViewById(R.id.webview);
        // Runs tasks posted during startup, so a load queued on the main thread is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getName() + ", loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
