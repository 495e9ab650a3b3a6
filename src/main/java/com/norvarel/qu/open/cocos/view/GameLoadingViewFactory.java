package com.norvarel.qu.open.cocos.view;

import android.content.Context;

import com.norvarel.qu.open.cocos.interfaces.IGameLoadingView;

/**
 * Builds the loading view a Cocos game screen shows while the game is prepared.
 */
public class GameLoadingViewFactory {
    private final Context context;

    public GameLoadingViewFactory(Context context) {
        this.context = context;
    }

    public IGameLoadingView build() {
        return new DefaultGameLoadingView(context);
    }
}
