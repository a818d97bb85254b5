/*
 * Gives each installation one id that survives restarts: it is read from private preferences on
 * start and, only when absent, created as a random UUID and saved.
 */
package cn.garvotor.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The application: gives this installation an id that stays the same across starts.
 */
public class MainApplication extends Application {
    /**
     * Filled in onCreate, so it is null until the application object has been created.
     */
    public static String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sp = getSharedPreferences("device", MODE_PRIVATE);
        deviceId = sp.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("device_id", deviceId).apply();
        }
    }
}
