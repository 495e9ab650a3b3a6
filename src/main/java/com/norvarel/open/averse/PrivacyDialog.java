package com.norvarel.open.averse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norvarel.game.words.R;
import com.norvarel.open.averse.callback.PrivacyCallback;

/**
 * The privacy consent dialog: the terms with an agree and a disagree button. It cannot be
 * dismissed without an answer.
 */
public class PrivacyDialog {
    /**
     * The version of the terms the dialog shows.
     */
    private static final int PRIVACY_VERSION = 1;

    public static void show(Activity activity, final PrivacyCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.open_privacy_title)
                .setMessage(R.string.open_privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.open_privacy_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAgree(PRIVACY_VERSION);
                    }
                })
                .setNegativeButton(R.string.open_privacy_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDisagree();
                    }
                })
                .show();
    }
}
