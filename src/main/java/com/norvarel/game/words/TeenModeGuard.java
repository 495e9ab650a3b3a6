package com.norvarel.game.words;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norvarel.game.common.SwitchManager;
import com.norvarel.open.qbase.account.UserSession;

/**
 * Teen-mode check, run on the game and main screens once the splash and the questionnaire are
 * over. When the open_teen_protect switch is on and the logged-in user has teen mode open, the
 * user is told so once per run, and the action runs when that notice is closed; otherwise the
 * action runs at once. The action may be null.
 */
public class TeenModeGuard {

    private static boolean noticeShown = false;

    public static void runAfterTeenCheck(Activity activity, final Runnable action) {
        if (!noticeShown && !activity.isFinishing()
                && SwitchManager.getInstance().isEnabled("open_teen_protect")
                && UserSession.getUser().isTeenModeOpen()) {
            noticeShown = true;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.teen_mode_title)
                    .setMessage(R.string.teen_mode_message)
                    .setPositiveButton(R.string.teen_mode_ok, null)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (action != null) {
                                action.run();
                            }
                        }
                    })
                    .show();
            return;
        }
        if (action != null) {
            action.run();
        }
    }
}
