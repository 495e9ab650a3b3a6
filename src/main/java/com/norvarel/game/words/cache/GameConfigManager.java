/*
 * Holds one map of dot config nodes, fetched once from the server, and keeps their live state
 * current so it can decide which bottom tab shows the game badge, the video dot and the task dot.
 * Each fetchGames call, from load() or the polling timer, requests the node tree only while the
 * map is still null, then asks for the current status. The status reply runs updateGames and then
 * assignSlots, which walks the tab order and drives the registered TabDotListener for each tab.
 * The ready callback passed to load fires at most once per load, on success or failure. Polling
 * does nothing until a status refresh has succeeded once.
 */
package com.norvarel.game.words.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norvarel.framework.core.common.App;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.helper.RepeatingTask;
import com.norvarel.game.words.helper.TaskScheduler;
import com.norvarel.game.words.listeners.ResultCallback;
import com.norvarel.game.words.listeners.TabDotListener;
import com.norvarel.game.words.main.bottom_tabs.TabsConfig;
import com.norvarel.game.words.main.bottom_tabs.TabItem;
import com.norvarel.game.words.request.ApiCallback;
import com.norvarel.game.words.request.ApiResponse2;
import com.norvarel.game.words.request.ConfigRequest;
import com.norvarel.game.words.request.GameApiException;
import com.norvarel.game.words.request.model.DotConfig;
import com.norvarel.game.words.request.model.DotNode;
import com.norvarel.game.words.request.model.DotShowInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class GameConfigManager {
    /**
     * Built lazily by buildTabOrder and never rebuilt once non-null, so if the session had no tabs
     * at that moment it stays empty and no slots are ever assigned.
     */
    public ArrayList<String> tabOrder;
    /**
     * Keyed by node id, which assignSlots also treats as the tab type; null until the first config
     * reply carries data, and never replaced after that.
     */
    private HashMap<String, DotNode> gameInfos;
    private Handler handler = new Handler(Looper.getMainLooper());

    private long lastRequestTime = 0;
    private boolean callbackFired = false;
    /**
     * Stops a second config request from starting while one is in flight.
     */
    private boolean loading = false;
    /**
     * Reset by load and set by the first notifyReady after it, so the callback fires at most once
     * per load.
     */
    private boolean configReady = false;
    private OnReadyCallback callback;

    /**
     * Priority order for tabs; any configured tab types not listed here follow in their configured
     * order.
     */
    public static final String[] DEFAULT_TAB_ORDER = {"game", "video", "task", "home"};
    /**
     * Cleared by onGameClosed when the node holding that slot is closed; nothing in this class
     * sets them back to true.
     */
    private boolean taskSlotEnabled = true;
    private boolean videoSlotEnabled = true;
    private boolean gameSlotEnabled = true;

    /**
     * Empty means any qualifying tab may claim the slot; once set, only the node with this id can
     * hold it again.
     */
    private String currentVideoId = "";
    private String currentTaskId = "";
    private String currentGameId = "";

    /**
     * Keyed by tab type; assignSlots only touches tabs that have both a listener here and a node
     * in gameInfos.
     */
    private HashMap<String, TabDotListener> dotListeners = new HashMap<>();

    /**
     * Becomes true after the first status reply with data, and from then on lets the timer
     * callback poll.
     */
    private boolean firstLoaded = false;

    /**
     * The callback ignores its code and result and only re-polls, so ticks before the first
     * successful load do nothing.
     */
    private RepeatingTask pollingTimer = new RepeatingTask(new ResultCallback<String>() {
        @Override
        public void onResult(int code, String result) {
            if (firstLoaded) {
                fetchGames();
            }
        }
    });

    /**
     * The timer is scheduled as soon as the singleton is created, so getInstance alone starts it;
     * the delay, interval and retry settings are handed to RepeatingTask unchanged.
     */
    private GameConfigManager() {
        pollingTimer.setInitialDelay(0);
        pollingTimer.setInterval(90000);
        pollingTimer.setRetryInterval(30000);
        pollingTimer.setRetryCount(-1);
        TaskScheduler.getInstance().schedule(pollingTimer);
    }

    /**
     * Runs only while the map is null, so later configs are ignored. Null nodes are skipped; if
     * two nodes share an id the later one wins. A config with data but no dots still leaves an
     * empty, non-null map, so fetchGames never asks for the config again.
     */
    public void initGames(DotConfig data) {

        if (gameInfos == null) {
            if (data != null) {
                gameInfos = new HashMap<>();
                if (data.dots != null) {
                    for (DotNode gameNode : data.dots) {
                        if (gameNode != null) {
                            String gameId = gameNode.id;
                            gameNode.reportStatus = true;
                            gameInfos.put(gameId, gameNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier pending callback, so only the latest caller is notified.
     */
    public void load(OnReadyCallback callback) {
        configReady = false;
        this.callback = callback;
        fetchGames();
    }

    public void fetchGames() {

        if (gameInfos == null) {
            // A call made while the config request is in flight returns here, but the stored
            // callback is still notified when that request ends.
            if (loading) {
                return;
            }
            loading = true;
            ConfigRequest.getDotInfo(App.get(), new ApiCallback<ApiResponse2<DotConfig>>() {
                @Override
                public void onSuccess(ApiResponse2<DotConfig> data) {
                    loading = false;
                    if (data != null && data.data != null) {
                        // The status is requested only after the config reply carries data; with
                        // null data nothing further runs and notifyReady is not called.
                        initGames(data.data);
                        refreshGameStatus();
                    }
                }

                @Override
                public void onFailure(GameApiException e) {
                    loading = false;
                    notifyReady();
                }

                @Override
                public void onCancel() {
                    loading = false;
                    notifyReady();
                }
            });
        } else {
            // With the map in place, each poll only refreshes the status.
            refreshGameStatus();
        }

    }

    public void refreshGameStatus() {
        ConfigRequest.getDotShow(App.get(), new ApiCallback<ApiResponse2<DotShowInfo>>() {
            @Override
            public void onSuccess(ApiResponse2<DotShowInfo> data) {
                // A reply with null data neither updates nodes nor notifies.
                if (data != null && data.data != null) {
                    updateGames(data.data);
                    if (!firstLoaded) {
                        firstLoaded = true;
                    }
                    notifyReady();
                }
            }

            @Override
            public void onFailure(GameApiException e) {
                notifyReady();
            }

            @Override
            public void onCancel() {
                notifyReady();
            }
        });
    }

    /**
     * Clears the callback after calling it, so a later refresh cannot fire it twice.
     */
    private void notifyReady() {
        if (!configReady) {
            configReady = true;
            if (callback != null) {
                callback.onReady();
                callback = null;
            }
        }
    }

    /**
     * A successful report marks the polling timer as succeeded; failures and cancels are ignored.
     */
    public void submitReport(String id, boolean status, String loadType) {
        ConfigRequest.setDot(App.get(), id, status, loadType, new ApiCallback<ApiResponse2<Object>>() {
            @Override
            public void onSuccess(ApiResponse2<Object> data) {
                if (pollingTimer != null) {
                    pollingTimer.markSuccess();
                }
            }

            @Override
            public void onFailure(GameApiException e) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Every node's state is reset before updates are applied, so a node absent from this reply
     * ends up in its reset state. Updates are matched by id through findGame, so child nodes can
     * be updated too; ids with no node are dropped.
     */
    public synchronized void updateGames(DotShowInfo games) {

        if (games != null && games.dots != null) {
            if (gameInfos != null) {
                clearGameStates();
                for (DotNode newGame : games.dots) {
                    if (newGame != null) {
                        DotNode game = findGame(newGame.id);
                        if (game != null) {
                            game.update(newGame);
                        }
                    }
                }
                assignSlots();
            }
        }
    }

    /**
     * 查找节点，顶级节点中没有时在其子节点中查找
     */
    public synchronized DotNode findGame(String gameId) {
        // An exact top-level key is tried first; otherwise the first top-level node whose
        // contains() matches is asked for it, and HashMap iteration order decides which parent
        // wins if several match.
        if (gameInfos != null) {
            if (gameInfos.containsKey(gameId)) {
                return gameInfos.get(gameId);
            } else {
                Collection<DotNode> values = gameInfos.values();
                for (DotNode gameInfo : values) {
                    if (gameInfo.contains(gameId)) {
                        return gameInfo.find(gameId);
                    }
                }
            }
        }
        return null;
    }

    public void clearGameStates() {
        if (gameInfos != null && gameInfos.size() > 0) {
            Collection<DotNode> values = gameInfos.values();
            Iterator<DotNode> iterator = values.iterator();
            while (iterator.hasNext()) {
                DotNode gameNode = iterator.next();
                gameNode.resetState();
            }
        }
    }

    /**
     * Example: configured tabs home, mine, game give game, home, mine. Game and home are moved out
     * in DEFAULT_TAB_ORDER order and the leftover mine is appended. remove drops only the first
     * copy, so a repeated tab type also appears again at the end.
     */
    private void buildTabOrder() {
        if (tabOrder == null) {
            tabOrder = new ArrayList<>();
            TabsConfig homeTabsInfo = UserSessionManager.getInstance().getTabsConfig();
            if (homeTabsInfo != null && homeTabsInfo.tabs != null && homeTabsInfo.tabs.size() > 0) {
                ArrayList<String> others = new ArrayList<>();
                for (TabItem tab : homeTabsInfo.tabs) {
                    others.add(tab.type);
                }
                for (String order : DEFAULT_TAB_ORDER) {
                    if (others.contains(order)) {
                        others.remove(order);
                        tabOrder.add(order);
                    }
                }
                tabOrder.addAll(others);
            }
        }
    }

    /**
     * Each of the three slots goes to at most one tab per pass: the first tab in tabOrder that
     * qualifies, or only the node named by the current id once one is set. The game badge is
     * decided on its own; the video dot and the task dot share one dot view, and the video dot has
     * priority.
     */
    public void assignSlots() {
        buildTabOrder();
        if (gameInfos != null && gameInfos.size() > 0 && tabOrder != null) {
            boolean gameFound = false;
            boolean videoFound = false;
            boolean taskFound = false;
            for (String tabType : tabOrder) {
                DotNode configInfo = gameInfos.get(tabType);
                TabDotListener dotListener = dotListeners.get(tabType);
                // Tabs without a config node or dot listener are skipped and keep whatever
                // dots they already show.
                if (configInfo != null && dotListener != null) {
                    // The shown flags are cleared first, so they describe only this pass and
                    // onGameClosed can read which slot the node holds.
                    configInfo.gameShown = false;
                    configInfo.taskShown = false;
                    configInfo.videoShown = false;
                    // The badge needs the slot enabled, this node matching currentGameId or that
                    // id still empty, no earlier tab taking it this pass, and the node enabled,
                    // ready and with non-empty text.
                    if (gameSlotEnabled && (TextUtils.equals(currentGameId, configInfo.id) || TextUtils.isEmpty(currentGameId)) && !gameFound
                            && configInfo.gameEnabled && !TextUtils.isEmpty(configInfo.gameText) && configInfo.gameReady) {
                        gameFound = true;
                        currentGameId = configInfo.id;
                        configInfo.gameShown = true;
                        dotListener.showGameDot(configInfo.gameText);
                    } else {
                        dotListener.hideGameDot();
                    }

                    // A node with its dot disabled takes neither the video nor the task slot,
                    // though it may still show the game badge above.
                    if (!configInfo.dotEnabled) {
                        dotListener.hideDot();
                        continue;
                    }

                    // Only types 1 and 2 can take the video slot, and they need non-empty dot text
                    // and the ready flag.
                    if (videoSlotEnabled && (TextUtils.equals(currentVideoId, configInfo.id) || TextUtils.isEmpty(currentVideoId)) && !videoFound
                            && (configInfo.type == 1 || configInfo.type == 2) && !TextUtils.isEmpty(configInfo.dotText) && configInfo.dotReady) {
                        videoFound = true;
                        currentVideoId = configInfo.id;
                        configInfo.videoShown = true;
                        dotListener.showDot(configInfo.type, configInfo.dotText);
                        continue;
                    }
                    // Hidden before the task check so a tab that fails both checks ends with no
                    // dot.
                    dotListener.hideDot();

                    // Type 0 takes the task slot with no text or ready check, and its dot is shown
                    // with empty text.
                    if (taskSlotEnabled && (TextUtils.equals(currentTaskId, configInfo.id) || TextUtils.isEmpty(currentTaskId)) && !taskFound
                            && configInfo.type == 0) {
                        taskFound = true;
                        currentTaskId = configInfo.id;
                        configInfo.taskShown = true;
                        dotListener.showDot(configInfo.type, "");
                        continue;
                    }
                    dotListener.hideDot();
                }
            }
        }
    }

    /**
     * Only top-level ids are handled. A node with reportType 2 that holds any slot is just
     * reported to the server and keeps its slot. Otherwise each slot kind it held is disabled for
     * good, its flags are cleared and the slots are reassigned among the other tabs.
     */
    public void onGameClosed(String id) {
        if (gameInfos != null && gameInfos.containsKey(id)) {
            DotNode config = gameInfos.get(id);
            if (config != null) {
                if (config.reportType == 2 && (config.gameShown || config.videoShown || config.taskShown)) {
                    submitReport(id, config.reportStatus, "");
                } else {
                    if (config.gameShown) {
                        gameSlotEnabled = false;
                    }
                    if (config.videoShown) {
                        videoSlotEnabled = false;
                    }
                    if (config.taskShown) {
                        taskSlotEnabled = false;
                    }

                    config.clearGameShown();

                    config.clearVideoShown();

                    config.clearTaskShown();

                    assignSlots();
                }
            }
        }
    }

    /**
     * The key must equal the tab type used in tabOrder; a second registration for the same key
     * replaces the first.
     */
    public void registerDotListener(String key, TabDotListener listener) {
        dotListeners.put(key, listener);
    }

    /**
     * The holder class is loaded on first call, so the instance and its timer are created then,
     * once.
     */
    public static GameConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Does the same as resumeTimer; both only resume the timer that the constructor already
     * scheduled.
     */
    public void startTimer() {
        pollingTimer.resume();
    }

    public void pauseTimer() {
        pollingTimer.pause();
    }

    public void resumeTimer() {
        pollingTimer.resume();
    }

    private static class InstanceHolder {
        private static GameConfigManager INSTANCE = new GameConfigManager();
    }

    /**
     * Called once per load when the first status attempt ends, whether it succeeded or not.
     */
    public static interface OnReadyCallback {
        public void onReady();
    }
}
