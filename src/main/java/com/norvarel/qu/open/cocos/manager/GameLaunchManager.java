/*
 * Runs a game launch in two phases. launch() reports start and the game info on the caller's
 * thread, then one worker thread fetches the sdk script and passes the core and the package
 * through the per-resource prepare(). Results leave the worker only as listener calls posted to a
 * main-looper Handler. Downloads land in the cache's download folder through a .tmp file and are
 * MD5-checked, unzipped over a wiped install directory and deleted; the version mark is written
 * only after the unzip succeeds.
 */
package com.norvarel.qu.open.cocos.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cocos.game.CocosGameRuntime;
import com.cocos.game.utils.ZipUtils;
import com.norvarel.framework.http.napi.HttpManager;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.cocos.RuntimeGameEnv;
import com.norvarel.qu.open.cocos.data.GameAppInfo;
import com.norvarel.qu.open.cocos.data.RuntimeCoreInfo;
import com.norvarel.qu.open.cocos.interfaces.ResourceType;
import com.norvarel.qu.open.cocos.interfaces.RuntimeLaunchListener;
import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;
import com.norvarel.qu.open.cocos.request.model.GToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Prepares a Cocos game for running. launch() hands over the game info, downloads the game sdk
 * script, then checks, downloads and installs the runtime core (only when the runtime loads its
 * core dynamically) and the game package, and ends with onLaunchSuccess. The downloads run on a
 * worker thread; every stage reaches the RuntimeLaunchListener on the main thread, and a failure
 * ends the launch, so the screen can offer a retry that calls launch() again.
 *
 * The core is installed in {@code <rt_storage_path_core>} and the game package in
 * {@code <rt_storage_path_app>/<game app id>/package}, where the runtime looks for them; each is
 * marked with a ".installed" file that holds the installed version, and one already installed in
 * the version of the game info is not downloaded again.
 */
public class GameLaunchManager {
    private static final String TAG = "GameLaunchManager";
    private static final String INSTALLED_MARK = ".installed";
    /**
     * Counts retries after the first attempt, so a resource gets up to three attempts; a hash
     * mismatch also counts as a failed attempt.
     */
    private static final int MAX_DOWNLOAD_RETRY = 2;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Activity activity;
    private final String appId;
    private final String platform;
    private final GToken gToken;
    private final CocosGameInfo gameInfo;
    private final CocosGameRuntime runtime;
    private final RuntimeLaunchListener listener;
    /**
     * Every listener call from the worker thread is posted here, so the listener runs on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GameLaunchManager(Activity activity, String appId, String platform, String token, GToken gToken,
                             CocosGameInfo gameInfo, CocosGameRuntime runtime, RuntimeLaunchListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.platform = platform;
        this.gToken = gToken;
        this.gameInfo = gameInfo;
        this.runtime = runtime;
        this.listener = listener;
    }

    /**
     * Listener calls made before the worker starts run directly on the calling thread, so this has
     * to be called on the main thread to keep the listener's threading promise. Each call starts a
     * new worker over the same files.
     */
    public void launch() {
        listener.onLaunchStart();
        if (gameInfo == null) {
            listener.onGetGameInfoFailed(new IllegalStateException("no game info for " + appId + "/" + platform));
            return;
        }
        listener.onGetGameInfoSuccess(gToken, gameInfo);

        // The core flag and the storage paths are read before the worker starts and are handed to
        // it as arguments.
        final boolean coreDynamic = runtime.isCoreDynamic();
        final Bundle env = RuntimeGameEnv.buildRuntimeOptions(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare(coreDynamic, env);
            }
        }, "cocos-game-launch").start();
    }

    private void prepare(boolean coreDynamic, Bundle env) {
        // Resolves to <cache dir>/cocos_runtime/download; the sdk script and both zips are
        // downloaded there.
        File downloadDir = new File(env.getString("rt_storage_path_cache"), "download");

        String jsSdkUrl = gameInfo.getJsSdkUrl();
        // An empty or missing sdk url skips this step without telling the listener. The script is
        // fetched on every launch, with no hash check and no retry, and a failure ends the launch
        // before any core or package work.
        if (!TextUtils.isEmpty(jsSdkUrl)) {
            final File jsFile = new File(downloadDir, "game_sdk.js");
            try {
                download(jsSdkUrl, jsFile, null);
            } catch (IOException e) {
                Logger.error(TAG, "game sdk download failed: " + e);
                post(() -> listener.onDownloadJsFail());
                return;
            }
            post(() -> listener.onDownloadJsSuccess(jsFile.getAbsolutePath()));
        }

        // When isCoreDynamic() was false, no COCOS_CORE events are sent and the game package is
        // prepared next.
        if (coreDynamic) {
            RuntimeCoreInfo core = gameInfo.getCocosCoreInfo();
            File coreDir = new File(env.getString("rt_storage_path_core"));
            if (!prepare(ResourceType.COCOS_CORE, core.url, core.hash, core.version, coreDir, downloadDir)) {
                return;
            }
        }

        GameAppInfo app = gameInfo.getGameAppInfo();
        File appDir = new File(new File(env.getString("rt_storage_path_app"), app.appId), "package");
        if (!prepare(ResourceType.GAME_PACKAGE, app.url, app.hash, app.version, appDir, downloadDir)) {
            return;
        }
        post(() -> listener.onLaunchSuccess());
    }

    /**
     * Check, download and install of one resource. Returns false when the launch has to stop.
     */
    private boolean prepare(final ResourceType type, String url, String hash, String version,
                            File installDir, File downloadDir) {
        post(() -> listener.onCheckStart(type));
        try {
            if (isInstalled(installDir, version)) {
                post(() -> listener.onCheckSuccess(type));
                return true;
            }
        } catch (IOException e) {
            // An unreadable installation is installed again.
            post(() -> listener.onCheckFailure(type, e));
        }

        // Named from the enum, so the file is cocos_core.zip or game_package.zip and the two
        // resources never share a file.
        final File zipFile = new File(downloadDir, type.name().toLowerCase() + ".zip");
        post(() -> listener.onDownloadStart(type));
        int retryTimes = 0;
        // With MAX_DOWNLOAD_RETRY at 2, the first failure posts retry 1 and the second posts retry
        // 2. The third posts onDownloadFailure and stops. A success breaks out with the checked
        // zip in place.
        while (true) {
            try {
                download(url, zipFile, (current, total) -> post(() -> listener.onDownloadProgress(type, current, total)));
                checkHash(zipFile, hash);
                break;
            } catch (IOException e) {
                if (retryTimes >= MAX_DOWNLOAD_RETRY) {
                    post(() -> listener.onDownloadFailure(type, e));
                    return false;
                }
                retryTimes++;
                final int times = retryTimes;
                post(() -> listener.onDownloadRetry(type, times));
            }
        }
        post(() -> listener.onDownloadSuccess(type, zipFile.getAbsolutePath()));

        post(() -> listener.onInstallStart(type));
        try {
            install(zipFile, installDir, version);
        } catch (IOException e) {
            post(() -> listener.onInstallFailure(type, e));
            return false;
        } finally {
            // The zip is deleted whether the install succeeds or fails, so a failed install is
            // downloaded again on the next launch.
            zipFile.delete();
        }
        post(() -> listener.onInstallSuccess(type));
        return true;
    }

    private static boolean isInstalled(File installDir, String version) throws IOException {
        File mark = new File(installDir, INSTALLED_MARK);
        if (!mark.exists()) {
            return false;
        }
        // Only the first line is compared, with TextUtils.equals, so an empty mark file reads as
        // null and matches only a null version.
        BufferedReader reader = new BufferedReader(new FileReader(mark));
        try {
            return TextUtils.equals(version, reader.readLine());
        } finally {
            reader.close();
        }
    }

    private interface ProgressCallback {
        void onProgress(long current, long total);
    }

    /**
     * Downloads url (through HttpManager.resolveUrl) into target, by way of a temporary file.
     */
    private static void download(String url, File target, ProgressCallback callback) throws IOException {
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(dir, target.getName() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpManager.resolveUrl(url)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        try {
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException, which prepare() counts as a
            // failed attempt.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // getContentLength() gives -1 when the length is unknown. Then percent stays -1, equal
            // to lastPercent, and no progress is reported.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                long current = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    current += len;
                    // Progress is reported only when the whole percentage changes. With total
                    // 1,000,000, the first 16384-byte chunk gives 1638400/1000000 = 1 percent, and
                    // later calls come only at 2, 3 and so on.
                    int percent = total > 0 ? (int) (current * 100 / total) : -1;
                    if (callback != null && percent != lastPercent) {
                        lastPercent = percent;
                        callback.onProgress(current, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        // Parsed as (exists and not deleted) or not renamed. An old target is removed first, and
        // it is replaced only after the stream has been fully copied into temp.
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            throw new IOException("cannot move " + temp + " to " + target);
        }
    }

    /**
     * An empty hash is not checked; otherwise it is the MD5 of the file in hex.
     */
    private static void checkHash(File file, String hash) throws IOException {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, 32 for MD5; the comparison ignores case, so
        // an uppercase hash from the server matches too.
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equalsIgnoreCase(hash)) {
            throw new IOException("hash mismatch of " + file.getName() + ": " + hex + " != " + hash);
        }
    }

    /**
     * Replaces installDir with the content of the zip and marks it with the version.
     */
    private static void install(File zipFile, File installDir, String version) throws IOException {
        // The old content and its mark are wiped first, so old files do not stay beside the new
        // ones, and a failure below leaves the resource uninstalled.
        deleteRecursively(installDir);
        if (!installDir.mkdirs()) {
            throw new IOException("cannot create " + installDir);
        }
        // The listener runs inside unzip, so an array holds its exception for the IOException
        // thrown afterwards. The cause is null if unzip fails without calling onFailure.
        final Throwable[] failure = new Throwable[1];
        boolean unzipped = ZipUtils.unzip(zipFile.getAbsolutePath(), installDir.getAbsolutePath(), null,
                new ZipUtils.ZipProgressListener() {
                    @Override
                    public void onProgress() {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        failure[0] = exception;
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
        if (!unzipped) {
            throw new IOException("cannot unzip " + zipFile.getName(), failure[0]);
        }
        FileWriter writer = new FileWriter(new File(installDir, INSTALLED_MARK));
        try {
            writer.write(version);
        } finally {
            writer.close();
        }
    }

    /**
     * Children go first because a directory has to be empty to be deleted. listFiles() returns
     * null for a plain or missing file, which ends the recursion, and delete failures are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Handler queues run in posting order, so the listener sees the stages in the order the worker
     * reached them.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
