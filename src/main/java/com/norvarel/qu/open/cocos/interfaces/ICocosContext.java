package com.norvarel.qu.open.cocos.interfaces;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * The screen hosting a Cocos game, as the custom commands and the ad callbacks see it.
 */
public interface ICocosContext {
    Activity getActivity();

    Context getContext();

    /** The container of the game view, which also forwards handler calls to the game. */
    View getView();

    void onVideoComplete();

    void onExitWhenVideoNotComplete();

    void onAdLoadResult(int result, int adStatus);
}
