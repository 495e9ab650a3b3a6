package com.norvarel.game.words.cocos;

import android.content.Intent;

/**
 * Answers CocosHelper.restartApp (authority "<package>.restartAppProvider"): call "restart" opens
 * RestartAppActivity, which kills the main process and starts the launcher again. It serves no
 * data.
 */
public class RestartAppProvider extends RestartCallProvider {

    @Override
    protected void restart() {
        Intent intent = new Intent(getContext(), RestartAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
