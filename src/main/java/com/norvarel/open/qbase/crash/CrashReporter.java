/*
 * Reports every crash file left in the app's files/crash directory as a "crash" event with its
 * file time and text, then deletes it. On the first call it also installs a default
 * uncaught-exception handler that writes later crashes there. Reporting runs before the install,
 * so a crash in this process is only sent on a later call, usually at the next start.
 */
package com.norvarel.open.qbase.crash;

import android.content.Context;
import android.util.Log;

import com.norvarel.platform.datatracker.DataTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Crashes are saved as files (by the handler installed on the first call) and reported on the next
 * start, then deleted.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static final String DIR_NAME = "crash";
    /**
     * Guarded by the class lock of reportSavedCrash; it keeps the handler from being chained onto
     * itself on repeated calls.
     */
    private static boolean handlerInstalled;

    public static synchronized void reportSavedCrash(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        // Null when the directory does not exist yet, e.g. before the first crash is saved.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("crash_time", file.lastModified());
                    params.put("stack", read(file));
                    DataTracker.newCmdEvent().action("crash").map(params).track();
                } catch (IOException e) {
                    Log.w(TAG, "cannot read " + file, e);
                }
                // Deleted even when reading failed, so an unreadable file is not retried on every
                // start.
                file.delete();
            }
        }
        if (!handlerInstalled) {
            handlerInstalled = true;
            installHandler(dir);
        }
    }

    private static void installHandler(final File dir) {
        // Captured once and called after saving, so the crash handling that was in place before
        // still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                save(dir, thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static void save(File dir, Thread thread, Throwable throwable) {
        // Creates the directory on the first crash; the millisecond timestamp keeps the file names
        // apart.
        dir.mkdirs();
        File file = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            String text = "thread: " + thread.getName() + "\n" + Log.getStackTraceString(throwable);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot save crash", e);
        }
    }

    private static String read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until end of file (-1), then decodes the whole as UTF-8,
            // matching save().
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
