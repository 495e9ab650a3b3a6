/*
 * Reports an APK download's progress, completion and failure to the update configuration and
 * mirrors each state in a system notification. DownloadCallback adapts ProgressCallback events
 * onto the notifier, which passes each event to updateConfig first and then rebuilds the
 * notification through updateNotification. Progress notifications are throttled by the time of the
 * last refresh, while completion and failure always refresh.
 */
package com.norvarel.framework.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.norvarel.framework.http.callback.ProgressCallback;
import com.norvarel.framework.http.download.Status;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.framework.http.model.ProgressUpdateEvent;
import com.norvarel.framework.update.basic.NotificationBuilder;
import com.norvarel.framework.update.basic.NotificationParams;
import com.norvarel.framework.update.config.UpdateConfig;

import java.io.File;

public class UpdateNotifier {
    /**
     * context, updateConfig and apkFile are read without null checks, so they must be assigned
     * before any callback arrives.
     */
    public Context context;
    private NotificationManager notificationManager;
    private Notification notification;
    private NotificationParams notificationParams = new NotificationParams();
    private int updateIntervalSeconds;
    private long lastUpdateTime;
    public UpdateConfig updateConfig;
    public File apkFile;

    synchronized void notifyProgress(ProgressUpdateEvent progress) {
        long bytes = progress.bytes;
        long total = progress.total;
        // Clamps overshoot so listeners never see more than 100%: bytes 1200 of total 1000 is
        // reported as 1000.
        if (bytes > total) {
            bytes = total;
        }

        this.updateConfig.onProgress(new ProgressUpdateEvent(bytes, total));
        // Refreshes only when more than updateIntervalSeconds*1000 ms have passed; with an
        // interval of 2 and the last refresh at 10000 ms, a call at 11500 ms is skipped because
        // 1500 is not above 2000, while updateConfig still gets every event.
        if (SystemClock.elapsedRealtime() - this.lastUpdateTime > this.updateIntervalSeconds * 1000) {
            this.updateNotification(this.context, new ProgressUpdateEvent(Status.RUNNING, bytes, total));
            this.lastUpdateTime = SystemClock.elapsedRealtime();
        }

    }

    final void notifySuccess() {
        this.updateConfig.onDownloadComplete(this.apkFile.getAbsolutePath());
        this.notifyStatus(this.context, Status.COMPLETED);
    }

    void notifyFailure(Throwable throwable) {
        this.updateConfig.onError(throwable, false, false);
        this.notifyStatus(this.context, Status.CANCELLED);
    }

    private void notifyStatus(Context context, Status status) {
        this.updateNotification(context, new ProgressUpdateEvent(status));
    }

    private void updateNotification(Context context, ProgressUpdateEvent progress) {
        this.notificationParams.iconResId = R.drawable.fake_ic_launcher;
        this.notificationParams.tickerText = this.apkFile.getName();
        this.notificationParams.file = this.apkFile;
        this.notificationParams.title = this.apkFile.getName();
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notification = (new NotificationBuilder()).build(context, this.notificationParams, progress);
        if (this.notification != null) {
            // A completed download removes the notification, and any other status posts under the
            // same id, replacing the previous entry; a null build posts nothing.
            if (progress.status == Status.COMPLETED) {
                this.notificationManager.cancel(this.notificationParams.getNotificationId());
            } else {
                this.notificationManager.notify(this.notificationParams.getNotificationId(), this.notification);
            }
        }

    }

    /**
     * Thin adapter; notifyProgress is synchronized so concurrent progress events cannot interleave
     * their timestamp updates.
     */
    static class DownloadCallback extends ProgressCallback {
        final UpdateNotifier notifier;

        DownloadCallback(UpdateNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public void onProgress(ProgressUpdateEvent progress) {
            this.notifier.notifyProgress(progress);
        }

        @Override
        public void onSuccess(Object data) {
            this.notifier.notifySuccess();
        }

        @Override
        public void onFailed(APIStatus status) {
            this.notifier.notifyFailure(status.throwable);
        }
    }
}
