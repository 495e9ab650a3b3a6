/*
 * Runs three file checks off the main thread and reports the outcome to a listener on the main
 * thread. doInBackground reads the extension list and keep time from the Bundle, looks up the
 * loaded runtime, then runs the core, path and expiry checkers in that order, giving each the same
 * listener. The first exception stops the sequence and becomes the result, and onPostExecute maps
 * a null result to onSuccess and any other to onFailure.
 */
package com.cocos.game;

import android.os.AsyncTask;
import android.os.Bundle;

final class CheckFileAvailabilityTask extends AsyncTask<Bundle, Void, Throwable> {

    private final CocosGameRuntime.CheckFileAvailabilityListener listener;

    CheckFileAvailabilityTask(CocosGameRuntime.CheckFileAvailabilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected Throwable doInBackground(Bundle... bundles) {
        // execute must be given at least one Bundle; only the first is read.
        Bundle data = bundles[0];
        String[] extensionNames = data.getStringArray("rt_check_file_extension_name_array");
        long keepTime = data.getLong("rt_check_file_keep_time");

        GameRuntimeImpl runtime;
        try {
            // A failure to get the instance is returned rather than thrown, so the listener's
            // onFailure still runs.
            runtime = GameRuntimeImpl.getInstance();
        } catch (Exception e) {
            return new RuntimeException("cocos runtime hasn't been loaded");
        }

        try {
            CoreFileChecker coreFileChecker = new CoreFileChecker();
            coreFileChecker.listener = listener;
            coreFileChecker.check(runtime.coreStoragePath);

            PathFileChecker pathFileChecker = new PathFileChecker();
            pathFileChecker.listener = listener;
            pathFileChecker.check(runtime.coreStoragePath.getAbsolutePath());

            FileExpiryChecker fileExpiryChecker = new FileExpiryChecker();
            fileExpiryChecker.listener = listener;
            // The expiry check's return value is the task result, so a null from it means success.
            return fileExpiryChecker.check(runtime.getAppStoragePath(),
                    extensionNames, keepTime);

        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        if (throwable == null) {
            if (listener != null) {
                listener.onSuccess();
            }

        } else {
            if (listener != null) {
                listener.onFailure(throwable);
            }
        }
    }
}
