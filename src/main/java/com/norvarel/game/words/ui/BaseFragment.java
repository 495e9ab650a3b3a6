package com.norvarel.game.words.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base of the pages shown in the main screen's tabs; the tabs pass them the back key, new intents
 * and their shown/hidden state.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * When the page was last resumed (elapsedRealtime).
     */
    protected long startTime;

    @Override
    public void onResume() {
        super.onResume();
        startTime = SystemClock.elapsedRealtime();
    }

    protected abstract String getPageTitle();

    /**
     * True when the page used the back key.
     */
    public abstract boolean onBackKey(int keyCode, KeyEvent keyEvent);

    public abstract void handleIntent(Intent intent);

    public abstract void onVisibilityChanged(boolean visible);
}
