package com.norvarel.qukan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's own dialogs, built with a dialog theme.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Shows the dialog over activity unless that activity is already finishing.
     */
    public void showDialog(Activity activity) {
        if (!activity.isFinishing()) {
            show();
        }
    }
}
