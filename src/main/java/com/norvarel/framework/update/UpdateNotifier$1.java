package com.norvarel.framework.update;

import com.norvarel.framework.http.callback.ProgressCallback;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.framework.http.model.ProgressUpdateEvent;

/**
 * Forwards download callbacks to the notifier; progress goes through the synchronized path.
 */
class UpdateNotifier$1 extends ProgressCallback {
    final UpdateNotifier notifier;

    UpdateNotifier$1(UpdateNotifier notifier) {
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
        // Only the throwable of the failed status is passed on.
        this.notifier.notifyFailure(status.throwable);
    }
}
