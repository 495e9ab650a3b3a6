/*
 * Starts a game from a GameInfoNew by building an intent through GameIntents and starting it on
 * the given context. The session's start model decides the target: when one exists with showMain
 * false the game screen opens directly, otherwise the main screen opens. Nothing starts when the
 * context or info is null, when the info has no game entity, or when the entity's token is empty.
 */
package com.norvarel.game.words.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.launcher.GameIntents;
import com.norvarel.game.words.request.model.GameEntityModel;
import com.norvarel.game.words.request.model.GameInfoNew;

public class GameLauncher {

    /**
     * 启动游戏
     */
    public static void launchGame(Context context, GameInfoNew gameInfo) {
        if (gameInfo == null || context == null) {
            return;
        }
        String gameKey = "";
        if (!android.text.TextUtils.isEmpty(gameKey)) {
            //使用key启动游戏
            launchFromInfo(context, gameInfo);
            return;
        } else {
            // Without a game entity, nothing is launched.
            GameEntityModel gameEntity = gameInfo.getGameEntity();
            if (gameEntity != null) {
                //使用token启动游戏
                String serviceToken = gameEntity.token;
                launchFromEntity(context, serviceToken, gameInfo);
                return;
            }
        }
    }

    private static void launchFromInfo(Context context, GameInfoNew gameInfo) {
        // A missing start model also leads to the main screen.
        if (UserSessionManager.getInstance().hasStartModel() && !UserSessionManager.getInstance().getStartModel().showMain) {
            //直接启动游戏
            Intent intent = GameIntents.createGameIntent(context, gameInfo);
            context.startActivity(intent);
        } else {
            //启动主界面
            Intent intent = GameIntents.createMainIntent(context, gameInfo);
            context.startActivity(intent);
        }
    }

    /**
     * The token is only checked for emptiness here; the intents are built from the entity url and
     * the info.
     */
    private static void launchFromEntity(Context context, String serviceToken, GameInfoNew gameInfo) {
        if (android.text.TextUtils.isEmpty(serviceToken)) {
            return;
        }
        if (UserSessionManager.getInstance().hasStartModel() && !UserSessionManager.getInstance().getStartModel().showMain) {
            //直接启动游戏
            Intent intent = GameIntents.createGameIntent(context, gameInfo.getGameEntity().url, gameInfo);
            context.startActivity(intent);
        } else {
            //启动主界面
            Intent intent = GameIntents.createMainIntent(context, gameInfo.getGameEntity().url, gameInfo);
            context.startActivity(intent);
        }
    }
}
