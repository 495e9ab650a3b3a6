package com.norvarel.game.words.main.bottom_tabs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.cache.GameConfigManager;
import com.norvarel.game.words.launcher.GameIntents;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.ActivityCallbacks;
import com.norvarel.game.words.ui.BaseFragment;
import com.norvarel.game.words.ui.GameX5Fragment;
import com.norvarel.game.words.ui.WebTabFragment;
import com.norvarel.game.words.ui.runtime.QWebFragment;
import com.norvarel.game.words.ui.runtime_cocos.CocosRuntimeFragment;
import com.norvarel.qu.open.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's tabs, from the start model's tab config (a lone game tab when there is none).
 * Each tab's page is a fragment in frame_content, made when the tab is first shown: the game tab
 * shows the game the screen was opened with, the other tabs their page address. The tabs' red dots
 * come from {@link GameConfigManager}, which is loaded once the splash has ended and polled while
 * the screen is in front.
 */
public class TabsController {

    public static final String TAB_GAME = "game";

    private static final String TAG_PREFIX = "tab_";

    private final MainActivity activity;
    private final BottomTabsView tabsView;
    private final List<TabItem> tabs = new ArrayList<>();
    private String initialUrl;
    private String currentType;
    private boolean cocosGameStarted = false;

    public TabsController(MainActivity activity, BottomTabsView tabsView) {
        this.activity = activity;
        this.tabsView = tabsView;
    }

    /**
     * The address of the game the screen was opened with, shown by the game tab.
     */
    public void setInitialUrl(String url) {
        this.initialUrl = url;
    }

    public void init(Bundle savedInstanceState) {
        tabs.clear();
        TabsConfig config = UserSessionManager.getInstance().getTabsConfig();
        if (config != null && config.tabs != null) {
            for (TabItem tab : config.tabs) {
                if (tab != null && !TextUtils.isEmpty(tab.type)) {
                    tabs.add(tab);
                }
            }
        }
        if (tabs.isEmpty()) {
            TabItem game = new TabItem();
            game.type = TAB_GAME;
            tabs.add(game);
        }

        tabsView.setTabs(tabs, new BottomTabsView.OnTabClickListener() {
            @Override
            public void onTabClick(String type) {
                switchTab(type);
            }
        });
        tabsView.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        for (TabItem tab : tabs) {
            GameConfigManager.getInstance().registerDotListener(tab.type, tabsView.getDotListener(tab.type));
        }

        // Pages restored with the activity's state are hidden until their tab is shown again.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (TabItem tab : tabs) {
            Fragment restored = fm.findFragmentByTag(TAG_PREFIX + tab.type);
            if (restored != null) {
                ft.hide(restored);
            }
        }
        ft.commitNowAllowingStateLoss();

        switchTab(findTab(TAB_GAME) != null ? TAB_GAME : tabs.get(0).type);
    }

    /**
     * Loads the red dots once the splash is gone, then keeps polling them.
     */
    public void onSplashFinished() {
        GameConfigManager.getInstance().load(new GameConfigManager.OnReadyCallback() {
            @Override
            public void onReady() {
                GameConfigManager.getInstance().startTimer();
            }
        });
    }

    public void onResume() {
        GameConfigManager.getInstance().resumeTimer();
    }

    public void onPause() {
        GameConfigManager.getInstance().pauseTimer();
    }

    /**
     * Back goes to the shown tab's page first; true when the page used it.
     */
    public boolean handleBack() {
        Fragment fragment = currentFragment();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).onBackKey(KeyEvent.KEYCODE_BACK, event);
        }
        if (fragment instanceof ActivityCallbacks) {
            return ((ActivityCallbacks) fragment).onKeyDown(KeyEvent.KEYCODE_BACK, event);
        }
        return false;
    }

    /**
     * A new intent of the screen opens its game in the game tab.
     */
    public void onNewIntent(Intent intent) {
        String url = intent.getStringExtra(Const.WEBVIEW_URL);
        if (!TextUtils.isEmpty(url)) {
            initialUrl = url;
        }
        if (findTab(TAB_GAME) == null) {
            return;
        }
        switchTab(TAB_GAME);
        Fragment game = activity.getSupportFragmentManager().findFragmentByTag(TAG_PREFIX + TAB_GAME);
        if (game instanceof QWebFragment) {
            ((QWebFragment) game).onNewIntent(intent);
        } else if (game instanceof BaseFragment) {
            ((BaseFragment) game).handleIntent(intent);
        } else if (game instanceof ActivityCallbacks) {
            ((ActivityCallbacks) game).handleIntent(intent);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Fragment fragment = currentFragment();
        if (fragment instanceof QWebFragment) {
            ((QWebFragment) fragment).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Shows the tab of that type; a type with no tab is ignored. Leaving a tab counts as its game
     * having been visited, which clears or reports its red dot.
     */
    public void switchTab(String type) {
        if (findTab(type) == null || type.equals(currentType)) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment previous = currentFragment();
        if (previous != null) {
            ft.hide(previous);
            setPageVisible(previous, false);
            GameConfigManager.getInstance().onGameClosed(currentType);
        }
        Fragment target = fm.findFragmentByTag(TAG_PREFIX + type);
        if (target == null) {
            ft.add(R.id.frame_content, createPage(findTab(type)), TAG_PREFIX + type);
        } else {
            ft.show(target);
            setPageVisible(target, true);
        }
        ft.commitNowAllowingStateLoss();
        currentType = type;
        tabsView.setSelected(type);
    }

    public void setTabsVisibility(boolean visible) {
        tabsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean getTabsVisibility() {
        return tabsView.getVisibility() == View.VISIBLE;
    }

    public void onDestroy() {
        GameConfigManager.getInstance().pauseTimer();
        for (TabItem tab : tabs) {
            GameConfigManager.getInstance().registerDotListener(tab.type, null);
        }
    }

    /**
     * The Cocos runtime cannot start twice in one process, so once a Cocos game ran here the
     * process ends with the screen.
     */
    public boolean shouldExitProcess() {
        return cocosGameStarted;
    }

    private Fragment createPage(TabItem tab) {
        if (TAB_GAME.equals(tab.type)) {
            return createGamePage(tab);
        }
        WebTabFragment page = new WebTabFragment();
        Bundle args = new Bundle();
        args.putString(Const.WEBVIEW_URL, tab.url);
        page.setArguments(args);
        return page;
    }

    private Fragment createGamePage(TabItem tab) {
        Intent intent = activity.getIntent();
        GameInfoNew gameInfo = intent.getParcelableExtra("game_info");
        if (gameInfo != null && GameIntents.isCocosGame(gameInfo)) {
            // A Cocos game runs in the Cocos runtime's fragment, which reads the game from the
            // screen's intent (app_id, platform, gtoken, gameinfo).
            cocosGameStarted = true;
            return new CocosRuntimeFragment();
        }
        GameX5Fragment page = new GameX5Fragment();
        Bundle args = new Bundle();
        args.putString(Const.WEBVIEW_URL, TextUtils.isEmpty(initialUrl) ? tab.url : initialUrl);
        page.setArguments(args);
        return page;
    }

    private Fragment currentFragment() {
        return currentType == null ? null
                : activity.getSupportFragmentManager().findFragmentByTag(TAG_PREFIX + currentType);
    }

    private static void setPageVisible(Fragment fragment, boolean visible) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onVisibilityChanged(visible);
        } else if (fragment instanceof ActivityCallbacks) {
            ((ActivityCallbacks) fragment).onVisibilityChanged(visible);
        }
    }

    private TabItem findTab(String type) {
        for (TabItem tab : tabs) {
            if (tab.type.equals(type)) {
                return tab;
            }
        }
        return null;
    }
}
