/*
 * Control starts in start(). The questionnaire request either ends the flow at once through the
 * callback or opens the dialog. Skipping in the dialog ends it there. Confirming sends the answers
 * through submit(), and that request's outcome closes the dialog and ends the flow. The dialog is
 * kept in a field so submit() can dismiss it once the answer request returns.
 */
package com.norvarel.game.words.main.user_label;

import android.app.Activity;

import com.google.gson.Gson;
import com.norvarel.game.words.dialog.UserLabelDialog;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.model.Exercise;
import com.norvarel.game.words.request.ApiCallback;
import com.norvarel.game.words.request.ApiResponse2;
import com.norvarel.game.words.request.ConfigRequest;
import com.norvarel.game.words.request.GameApiException;

import java.util.ArrayList;

/**
 * The user-label questionnaire: fetches the questions from the server, shows them in a
 * UserLabelDialog unless the user has answered them already (or there are none), and sends the
 * chosen answers back. The callback hears exactly once how it ended: code 0 ("none", "skipped",
 * "answered") or the failing request's error code and message.
 */
public class UserLabelController {

    /**
     * Code of a request that was cancelled.
     */
    private static final int CODE_CANCELLED = -3;

    private final Activity activity;
    private final ResultCallback<String> callback;
    /**
     * Set only by showDialog(). submit() runs only from the dialog's confirm listener, so the
     * dialog is never null there.
     */
    private UserLabelDialog dialog;

    public UserLabelController(Activity activity, ResultCallback<String> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        ConfigRequest.getUserLabel(activity, new ApiCallback<ApiResponse2<Exercise>>() {
            @Override
            public void onSuccess(ApiResponse2<Exercise> result) {
                Exercise exercise = result.data;
                // answerFlag true means the questions were answered already. The isFinishing()
                // check stops a dialog from opening on an activity that began to close while the
                // request ran. All these cases end with code 0 and "none".
                if (exercise == null || exercise.answerFlag || exercise.topics == null
                        || exercise.topics.isEmpty() || activity.isFinishing()) {
                    callback.onResult(0, "none");
                    return;
                }
                showDialog(exercise);
            }

            @Override
            public void onFailure(GameApiException e) {
                // Either the server's error code or the network or body code of GameApiException,
                // passed on unchanged with the exception's message.
                callback.onResult(e.code, e.getMessage());
            }

            @Override
            public void onCancel() {
                callback.onResult(CODE_CANCELLED, "cancelled");
            }
        });
    }

    private void showDialog(Exercise exercise) {
        dialog = new UserLabelDialog(activity, exercise.title, exercise.topics);
        dialog.setOnSkipListener(new ResultCallback<Boolean>() {
            @Override
            public void onResult(int code, Boolean skipped) {
                // The Boolean is ignored: any call of this listener ends the questionnaire as
                // skipped, and no answer request is sent.
                callback.onResult(0, "skipped");
            }
        });
        dialog.setOnConfirmListener(new ResultCallback<ArrayList<Answer>>() {
            @Override
            public void onResult(int code, ArrayList<Answer> answers) {
                submit(answers);
            }
        });
        dialog.show();
    }

    private void submit(ArrayList<Answer> answers) {
        // The chosen answers go to the server as one Gson JSON array string, e.g. two answers give
        // "[{…},{…}]".
        ConfigRequest.submitUserLabel(activity, new Gson().toJson(answers), new ApiCallback<ApiResponse2<Object>>() {
            @Override
            public void onSuccess(ApiResponse2<Object> result) {
                // The dialog stays open while the answer request runs. It is dismissed on each of
                // the three outcomes before the callback hears the result.
                DialogUtils.dismissDialog(dialog);
                callback.onResult(0, "answered");
            }

            @Override
            public void onFailure(GameApiException e) {
                DialogUtils.dismissDialog(dialog);
                callback.onResult(e.code, e.getMessage());
            }

            @Override
            public void onCancel() {
                DialogUtils.dismissDialog(dialog);
                callback.onResult(CODE_CANCELLED, "cancelled");
            }
        });
    }
}
