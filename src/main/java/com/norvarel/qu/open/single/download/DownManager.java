/*
 * Fetches a URL into a cache file whose name is the MD5 hex of the URL, under the q_down folder in
 * the cache dir. request first answers from the cache when allowed. It then downloads on a new
 * thread, into a .tmp file renamed over the target. Listener callbacks are posted to the main
 * thread.
 */
package com.norvarel.qu.open.single.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.platform.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a file (e.g. a game's icon) into the app's cache:
 * {@code DownManager.with(ctx, url).useCache(true).useUpdate(false).onSuccess(l).request()}.
 * With the cache on, a file already downloaded is answered at once (isCache true); with update
 * on, it is downloaded again afterwards and answered a second time. Failures are only logged.
 */
public class DownManager {

    private static final String TAG = "DownManager";

    private final Context context;
    private final String url;
    private boolean useCache = true;
    private boolean useUpdate = false;
    private OnSuccessListener listener;

    public interface OnSuccessListener {
        void onSuccess(File file, boolean isCache);
    }

    private DownManager(Context context, String url) {
        // The application context is kept, so a builder held by the background thread does not
        // hold an activity.
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public static DownManager with(Context context, String url) {
        return new DownManager(context, url);
    }

    public DownManager useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public DownManager useUpdate(boolean useUpdate) {
        this.useUpdate = useUpdate;
        return this;
    }

    public DownManager onSuccess(OnSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    public void request() {
        final File file = new File(new File(context.getCacheDir(), "q_down"), md5(url));
        // With the cache on and the update on, a cached file is answered twice: first with isCache
        // true, then after the new download with isCache false, for the same File.
        if (useCache && file.exists()) {
            answer(file, true);
            if (!useUpdate) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed download answers nothing, so the listener hears of success only.
                if (download(file)) {
                    answer(file, false);
                }
            }
        }, TAG).start();
    }

    private void answer(final File file, final boolean isCache) {
        if (listener == null) {
            return;
        }
        // The listener always runs on the main thread, whether the answer comes from the cache
        // check or the download thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(file, isCache);
            }
        });
    }

    /**
     * Writes to a temporary file first, so a failed download leaves the cached file as it was.
     */
    private boolean download(File file) {
        File dir = file.getParentFile();
        // The folder is created on first use, and when it cannot be made nothing is fetched.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error(TAG, "cannot create " + dir);
            return false;
        }
        File temp = new File(dir, file.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpManager.resolveUrl(url)).openConnection();
            // Connect and read each time out after 15 seconds. A timeout is an IOException and
            // takes the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only 200 counts as success, and any other status leaves the cached file untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "download " + url + " answered " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The rename result is the answer: if it fails, the caller reports no success.
            return temp.renameTo(file);
        } catch (IOException e) {
            Logger.error(TAG, "download " + url + " failed: " + e);
            // A partial temporary file is removed so a later download starts clean.
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two lowercase hex digits, so the name is 32
                // characters. A byte of -1 is written "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the decimal hashCode of the URL.
            return String.valueOf(text.hashCode());
        }
    }
}
