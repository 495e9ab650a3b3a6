/*
 * Inflates the loading layout and cycles its tip text. The nextTip runnable shows one tip and
 * posts itself again after TIP_INTERVAL. setLabels, show, hide and detaching each cancel the
 * pending post first, so only one chain runs at a time. The chain stops by itself when there are
 * no tips or the view is not visible.
 */
package com.norvarel.qu.open.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarel.game.words.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The loading page of a game: its icon and name, and its loading tips, shown in turn every two
 * seconds while the page is shown.
 */
public class GameLoadingView extends FrameLayout {

    /**
     * Milliseconds between tips, used as the postDelayed delay.
     */
    private static final long TIP_INTERVAL = 2000;

    private final ImageView iconView;
    private final TextView labelView;
    private final TextView tipView;
    private final List<String> labels = new ArrayList<>();
    /**
     * Grows without wrapping; the modulo in nextTip picks the tip, so with three tips the indexes
     * 0, 1, 2, 3 show tips 0, 1, 2, 0.
     */
    private int labelIndex = 0;

    private final Runnable nextTip = new Runnable() {
        @Override
        public void run() {
            if (labels.isEmpty() || getVisibility() != VISIBLE) {
                return;
            }
            tipView.setText(labels.get(labelIndex % labels.size()));
            labelIndex++;
            postDelayed(this, TIP_INTERVAL);
        }
    };

    public GameLoadingView(Context context) {
        this(context, null);
    }

    public GameLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.q_game_loading_view, this, true);
        iconView = findViewById(R.id.q_loading_icon);
        labelView = findViewById(R.id.q_loading_label);
        tipView = findViewById(R.id.q_loading_tip);
        // Keeps taps on the loading page from reaching the views below it.
        setClickable(true);
    }

    /**
     * icon is the downloaded image of iconUrl, or null to keep the current one.
     */
    public void setInfo(String iconUrl, Bitmap icon, String label) {
        if (icon != null) {
            iconView.setImageBitmap(icon);
            iconView.setContentDescription(iconUrl);
        }
        labelView.setText(label);
    }

    public void setLabels(List<String> loadings) {
        labels.clear();
        if (loadings != null) {
            labels.addAll(loadings);
        }
        labelIndex = 0;
        // Cancelling first stops a second chain from starting; running at once shows tip 0 right
        // away instead of after a delay.
        removeCallbacks(nextTip);
        nextTip.run();
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(nextTip);
        nextTip.run();
    }

    public void hide() {
        setVisibility(GONE);
        removeCallbacks(nextTip);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain from posting to a view that is no longer in a window.
        removeCallbacks(nextTip);
        super.onDetachedFromWindow();
    }
}
