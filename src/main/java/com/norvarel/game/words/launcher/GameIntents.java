/*
 * Builds the intents that open a game, choosing between the Cocos runtime and a web view.
 * isCocosGame picks the path: a game with an app URL and a Cocos core version goes to CocosHelper.
 * Anything else gets a web activity chosen from the GAME_RUNTIME config. The url overloads copy
 * the parsed query of gameUrl into the extras, and most builders carry over the internal-launch
 * mark from a calling activity.
 */
package com.norvarel.game.words.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvarel.framework.core.common.App;
import com.norvarel.game.common.tracking.RuntimeConfig;
import com.norvarel.game.words.cocos.CocosHelper;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.game.words.ui.X5WebViewActivity;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.utils.QueryUtil;

public class GameIntents {
    /**
     * gameInfo must not be null. A missing config, app info or core info, or an empty url or
     * version, means the game is not treated as Cocos.
     */
    public static boolean isCocosGame(GameInfoNew gameInfo) {
        return gameInfo.getGameConfig() != null &&
                gameInfo.getGameConfig().getGameAppInfo() != null &&
                !TextUtils.isEmpty(gameInfo.getGameConfig().getGameAppInfo().url) &&
                gameInfo.getGameConfig().getCocosCoreInfo() != null &&
                !TextUtils.isEmpty(gameInfo.getGameConfig().getCocosCoreInfo().version);
    }

    public static Intent createGameIntent(Context context, String gameUrl, GameInfoNew gameInfo) {
        Intent intent;
        if (isCocosGame(gameInfo)) {
            // The Cocos intent is returned as built; gameUrl and the web extras below are not
            // applied to it.
            intent = CocosHelper.createGameIntent(context, gameInfo);
            return intent;
        } else {
            Bundle bundle = QueryUtil.parse(gameUrl).getBundle();
            Class activityClass;
            // The value is lowercased before the comparison, so X5 or x5 both select the X5 view,
            // but only outside debug builds; the config value must not be null.
            if ("x5".equals(RuntimeConfig.getValue(context, "GAME_RUNTIME").toLowerCase()) && !App.isDebug()) {
                activityClass = X5WebViewActivity.class;
            } else {
                activityClass = WebViewActivity.class;
            }
            intent = new Intent(context, activityClass);
            intent.putExtra(Const.WEBVIEW_URL, extractQuery(gameUrl));
            intent.putExtra("show_bar", "false");
            intent.putExtra("full_screen", "1");
            intent.putExtra("mode", "home");
            intent.putExtra("show_loading", "false");
            if (bundle != null) {
                // Added after the fixed extras, so a key in the parsed bundle such as mode
                // replaces the value set above, for example home.
                intent.putExtras(bundle);
            }
            // The internal-launch mark passes on only when the context is an activity whose own
            // intent carries it, so a chain of launches keeps the mark.
            if (Activity.class.isInstance(context)
                    && DialogUtils.isInternalLaunch(((Activity) context).getIntent())) {
                DialogUtils.markInternalLaunch(intent);
            }
            return intent;
        }
    }

    public static Intent createMainIntent(Context context, String gameUrl, GameInfoNew gameInfo) {
        // Unlike createGameIntent, this always targets MainActivity in single mode, with the game
        // info and Cocos extras attached, whatever kind the game is.
        Bundle bundle = QueryUtil.parse(gameUrl).getBundle();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_bar", "false");
        intent.putExtra("full_screen", "1");
        intent.putExtra("mode", "single");
        intent.putExtra("disable_stack", "true");
        intent.putExtra("show_loading", "false");
        intent.putExtra("game_info", gameInfo);
        intent.putExtra(Const.WEBVIEW_URL, extractQuery(gameUrl));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        CocosHelper.putGameExtras(intent, gameInfo);
        if (Activity.class.isInstance(context)
                && DialogUtils.isInternalLaunch(((Activity) context).getIntent())) {
            DialogUtils.markInternalLaunch(intent);
        }
        // NEW_TASK lets this intent start from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    public static Intent createGameIntent(Context context, GameInfoNew gameInfo) {
        Intent intent;
        if (isCocosGame(gameInfo)) {
            intent = CocosHelper.createGameIntent(context, gameInfo);
        } else {
            Class activityClass;
            if ("x5".equals(RuntimeConfig.getValue(context, "GAME_RUNTIME").toLowerCase()) && !App.isDebug()) {
                activityClass = X5WebViewActivity.class;
            } else {
                activityClass = WebViewActivity.class;
            }
            intent = new Intent(context, activityClass);
            // Without a url the web view gets an empty address and full_screen 0, and no query
            // extras or internal-launch mark are added.
            intent.putExtra(Const.WEBVIEW_URL, "");
            intent.putExtra("show_bar", "false");
            intent.putExtra("full_screen", "0");
            intent.putExtra("mode", "single");
            intent.putExtra("disable_stack", "true");
            intent.putExtra("show_loading", "false");
        }
        return intent;
    }

    public static Intent createMainIntent(Context context, GameInfoNew gameInfo) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Const.WEBVIEW_URL, "");
        intent.putExtra("show_bar", "false");
        intent.putExtra("full_screen", "0");
        intent.putExtra("mode", "single");
        intent.putExtra("disable_stack", "true");
        intent.putExtra("show_loading", "false");
        intent.putExtra("game_info", gameInfo);
        CocosHelper.putGameExtras(intent, gameInfo);
        if (Activity.class.isInstance(context)
                && DialogUtils.isInternalLaunch(((Activity) context).getIntent())) {
            DialogUtils.markInternalLaunch(intent);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    // Query extraction only applies when a base URL is set; with an empty one the URL is passed through.
    private static String extractQuery(String url) {
        if (TextUtils.isEmpty("")) return url;
        int q = url.indexOf("?");
        if (q == -1) return "";
        return "?" + url.substring(q+1);
    }
}
