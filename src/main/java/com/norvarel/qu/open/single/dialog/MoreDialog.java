/*
 * Builds a bottom sheet menu when the dialog is created. Its entries come from the game config, or
 * are two built-in ones when the config lists none. Each entry is a text row inflated from an item
 * layout. A click closes the dialog and then hands the view and its MoreModel to the listener,
 * which may be null. The cancel row only closes the dialog.
 */
package com.norvarel.qu.open.single.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.single.model.GameConfigModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's "more" menu at the bottom of the screen: the entries of the game's config, or the
 * runtime's own "restart" and "customer service" entries when the config has none. A click closes
 * the menu and goes to the listener.
 */
public class MoreDialog extends Dialog {

    public interface Listener {
        void onClick(View view, GameConfigModel.MoreModel model);
    }

    private final GameConfigModel config;
    private final Listener listener;

    public MoreDialog(Activity activity, GameConfigModel config, Listener listener) {
        super(activity);
        this.config = config;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be removed before setContentView, as the platform accepts window
        // features only before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.q_more_dialog);
        LinearLayout list = findViewById(R.id.q_more_list);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final GameConfigModel.MoreModel model : entries()) {
            // Inflating against the list without attaching gives the row the list's layout params.
            // It is added explicitly once its text and click handler are set.
            TextView item = (TextView) inflater.inflate(R.layout.q_more_dialog_item, list, false);
            item.setText(model.getTitle());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes on every click, even with no listener.
                    dismiss();
                    if (listener != null) {
                        listener.onClick(view, model);
                    }
                }
            });
            list.addView(item);
        }
        findViewById(R.id.q_more_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Gravity and width are set after the content, so the sheet sits at the bottom at full
        // width and as tall as its rows.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private List<GameConfigModel.MoreModel> entries() {
        // A null config, a null list or an empty list all fall back to the defaults. A config
        // whose "more" is [] shows restart and customer service.
        if (config != null && config.getMore() != null && !config.getMore().isEmpty()) {
            return config.getMore();
        }
        List<GameConfigModel.MoreModel> entries = new ArrayList<>();
        entries.add(new GameConfigModel.MoreModel("system", "restart", getContext().getString(R.string.q_more_restart)));
        entries.add(new GameConfigModel.MoreModel("system", "kefu", getContext().getString(R.string.q_more_kefu)));
        return entries;
    }
}
