/*
 * Lets a test look only at log text written during one step: mark notes the log's current length,
 * and since returns what was appended after it. waitFor polls a condition while running
 * main-looper work.
 */
package cn.garvotor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Reads the lines that the device library stand-in writes to SP2P_LOG (set by the build), and
 * waits for the player's threads while running the main looper.
 */
public final class Sp2pLog {
    private static File file() {
        // SP2P_LOG must be set; new File(null) throws NullPointerException.
        return new File(System.getenv("SP2P_LOG"));
    }

    public static long mark() {
        return file().length();
    }

    public static String since(long mark) {
        try (RandomAccessFile in = new RandomAccessFile(file(), "r")) {
            // A mark at or past the end reads nothing; any read error gives an empty string.
            byte[] bytes = new byte[(int) Math.max(0, in.length() - mark)];
            in.seek(mark);
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(10)) {
            // Idling the main looper on every pass applies what the player's threads posted to it
            // before the check; polls every 10 ms for up to 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }
}
