package com.norvarel.game.words.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.game.words.request.model.ExitPopupConfig;
import com.norvarel.qukan.dialog.BaseDialog;

/**
 * The popup shown when the user leaves the main screen, inviting them to stay and earn: "earn",
 * "leave" and a close button, each going to the listener the screen sets.
 */
public class ExitDialog extends BaseDialog {

    private View.OnClickListener onEarnClickListener;
    private View.OnClickListener onLeaveClickListener;
    private View.OnClickListener onCloseClickListener;

    public ExitDialog(Context context) {
        super(context, R.style.ExitDialog);
        setContentView(R.layout.dialog_exit);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.exit_earn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEarnClickListener != null) {
                    onEarnClickListener.onClick(v);
                }
            }
        });
        findViewById(R.id.exit_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLeaveClickListener != null) {
                    onLeaveClickListener.onClick(v);
                }
            }
        });
        findViewById(R.id.exit_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseClickListener != null) {
                    onCloseClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * The server's stay settings, or null when they could not be fetched; the popup keeps its own
     * texts where the settings give none.
     */
    public void setConfig(ExitPopupConfig config) {
        if (config != null && !TextUtils.isEmpty(config.title)) {
            ((TextView) findViewById(R.id.exit_title)).setText(config.title);
        }
        if (config != null && !TextUtils.isEmpty(config.message)) {
            ((TextView) findViewById(R.id.exit_message)).setText(config.message);
        }
    }

    public void setOnEarnClickListener(View.OnClickListener listener) {
        this.onEarnClickListener = listener;
    }

    public void setOnLeaveClickListener(View.OnClickListener listener) {
        this.onLeaveClickListener = listener;
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        this.onCloseClickListener = listener;
    }
}
