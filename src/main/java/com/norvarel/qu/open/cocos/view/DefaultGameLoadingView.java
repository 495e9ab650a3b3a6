/*
 * Shows a full-screen cover over a Cocos game while it is prepared. The layout's parts are looked
 * up once in the constructor and kept in final fields. The loader then feeds the game's id and
 * version, the current step, byte counts for the progress bar, and any error. showError swaps the
 * bar for the message and retry button, and a retry puts the bar back at zero before the restart
 * listener runs.
 */
package com.norvarel.qu.open.cocos.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.cocos.data.GameAppInfo;
import com.norvarel.qu.open.cocos.interfaces.IGameLoadingView;
import com.norvarel.qu.open.cocos.interfaces.IGameRestartListener;

/**
 * The loading view of a Cocos game: the game, a progress bar and the current step, and on an
 * error the message with a retry button.
 */
public class DefaultGameLoadingView extends FrameLayout implements IGameLoadingView {
    private final TextView titleView;
    private final ProgressBar progressBar;
    private final TextView tipView;
    private final View errorLayout;
    private final TextView errorView;
    private final View retryButton;

    public DefaultGameLoadingView(@NonNull Context context) {
        super(context);
        setBackgroundResource(R.color.cocos_loading_background);
        // Swallows touches, so the game underneath gets none while loading.
        setClickable(true);
        // Attaching the layout to this view makes its children part of the FrameLayout, which is
        // why the lookups below find them on this view itself.
        LayoutInflater.from(context).inflate(R.layout.cocos_game_loading_view, this, true);
        titleView = (TextView) findViewById(R.id.cocos_loading_title);
        progressBar = (ProgressBar) findViewById(R.id.cocos_loading_progress);
        tipView = (TextView) findViewById(R.id.cocos_loading_tip);
        errorLayout = findViewById(R.id.cocos_loading_error);
        errorView = (TextView) findViewById(R.id.cocos_loading_error_text);
        retryButton = findViewById(R.id.cocos_loading_retry);
    }

    @Override
    public View getView() {
        // The view is its own content, so the caller adds this object to its hierarchy.
        return this;
    }

    @Override
    public void setTipText(String tip) {
        tipView.setText(tip);
    }

    @Override
    public void setGameInfo(GameAppInfo gameAppInfo) {
        // For appId "words" and version "1.2" the title reads "words  v1.2", with two spaces
        // before the "v".
        titleView.setText(String.format("%s  v%s", gameAppInfo.appId, gameAppInfo.version));
    }

    @Override
    public void updateProgress(long current, long total) {
        // An unknown total (no content length) leaves the bar where it is.
        if (total > 0) {
            // The bar runs 0 to 100: 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
            progressBar.setProgress((int) (current * 100 / total));
        }
    }

    @Override
    public void showError(String message, final IGameRestartListener listener) {
        errorView.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Each call sets a new click listener, so the retry button only restarts through the
        // listener of the latest error.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                // The bar is emptied before the restart so the next load does not begin from the
                // old percentage.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                listener.restart();
            }
        });
    }
}
