package com.norvarel.game.words;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.game.words.config.ConfigKeys;
import com.norvarel.game.words.main.bottom_tabs.TabsConfig;
import com.norvarel.game.words.request.model.GameStartModel;

/**
 * Holds the start model that SplashAdManager fetches when the app starts, and keeps it in the
 * preferences so that, until this run's answer comes in, the last run's model is used.
 */
public class UserSessionManager {

    private static final UserSessionManager instance = new UserSessionManager();

    private GameStartModel startModel;
    private boolean restored = false;
    private boolean gameStartReady = false;

    public static UserSessionManager getInstance() {
        return instance;
    }

    public synchronized void saveStartModel(Context context, GameStartModel model) {
        startModel = model;
        restored = true;
        gameStartReady = true;
        PreferenceUtil.putString(context, ConfigKeys.startConfigDefaultKey, new Gson().toJson(model));
    }

    /**
     * This run's start model, or the stored one of the last run until it comes in; null if there
     * is neither.
     */
    public synchronized GameStartModel getStartModel() {
        if (startModel == null && !restored) {
            restored = true;
            String json = PreferenceUtil.getString(App.get(), ConfigKeys.startConfigDefaultKey, "");
            if (!TextUtils.isEmpty(json)) {
                startModel = new Gson().fromJson(json, GameStartModel.class);
            }
        }
        return startModel;
    }

    public synchronized boolean hasStartModel() {
        return getStartModel() != null;
    }

    /**
     * True once this run's start model has come from the server.
     */
    public synchronized boolean isGameStartReady() {
        return gameStartReady;
    }

    /**
     * The main screen's tabs from the start model, or null.
     */
    public TabsConfig getTabsConfig() {
        GameStartModel model = getStartModel();
        return model != null ? model.homeTabs : null;
    }
}
