package com.norvarel.game.words.listeners;

import android.content.Context;

/**
 * A screen driven by a BasePresenter.
 */
public interface BaseView {
    /**
     * The context the presenter uses for its requests and stored values.
     */
    Context getContext();
}
