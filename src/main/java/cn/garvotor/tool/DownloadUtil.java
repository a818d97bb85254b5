/*
 * Downloads a URL to saveDir/fileName, starting a new thread for each call on the one shared
 * instance. fetch streams the body to the file and reports progress in whole percents; download
 * turns the outcome into one success or failure callback. Every callback runs on that background
 * thread, not the main one.
 */
package cn.garvotor.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP(S) on its own thread, reporting progress and the result.
 */
public class DownloadUtil {
    private static final DownloadUtil instance = new DownloadUtil();

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    public static DownloadUtil get() {
        return instance;
    }

    public void download(final String url, final String saveDir, final String fileName,
                         final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(saveDir, fileName);
                try {
                    fetch(url, file, listener);
                } catch (Exception e) {
                    // Any failure, including a non-2xx status or an exception thrown from
                    // onDownloading, deletes the partial file before reporting.
                    file.delete();
                    listener.onDownloadFailed(e);
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        }).start();
    }

    private void fetch(String url, File file, OnDownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // Only 2xx statuses pass; e.g. 404 gives 404 / 100 = 4 and fails.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int reported = -1;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Reported only when the whole percent changes: with 20000 bytes, the first
                    // 8192-byte read gives 40. If the length is unknown (-1), progress stays 0
                    // until the end.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != reported) {
                        reported = progress;
                        listener.onDownloading(progress);
                    }
                }
            }
            // Ensures a final 100, which the loop never sends when the length is unknown.
            if (reported != 100) {
                listener.onDownloading(100);
            }
        } finally {
            connection.disconnect();
        }
    }
}
