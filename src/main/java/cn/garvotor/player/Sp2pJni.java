/*
 * Declares the native entry points of the streaming library and loads the "ffmpeg" and "sp2p"
 * libraries, in that order, when the class is first used. jniStart returns a session id, and every
 * other per-stream call takes that id.
 */
package cn.garvotor.player;

import android.util.Log;

import cn.garvotor.app.Sp2pPilotActivity;

public class Sp2pJni {
    private int    jid;
    public Sp2pJni() {
        jid = -1;
    }
    
    static {
        /* Load all libraries */
        try {
            // Load failures are only logged, so the class still initializes; a missing library
            // then shows up as an error when a native method is first called.
            for (String lname : getLibraries()) {
                Sp2pPilotActivity.loadLibrary(lname);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e("error", e.getMessage());
        }  catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }
    
    /**
     * 加载动态链接库的名称
     */
    public static String[] getLibraries() {
        return new String[] {
            "ffmpeg",
            "sp2p"
        };
    }
    
    /* JNI native interface */
    public static native int jniStart(
            final String url);
    public static native void jniVoiceInit(final String id);
    public static native void jniVoiceSend(final byte[] audio, final int len);
    public static native void jniVoiceClose();
    public static native byte[] jniGetVideo(final int id);
    public static native byte[] jniGetAudio(final int id);
    public static native void jniQuit(final int id);
    public static native String jniSnapshot(final String file);
    public static native void jniPlayCloud(final int id, final int pts);
    public static native void jniPlayAlbum(final int id, final String file);
    public static native int jniGetStatus(final int id);
    public static native void jniPlayTF(final int id, final int pts);
}
