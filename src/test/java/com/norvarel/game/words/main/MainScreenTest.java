/*
 * Drives the main screen end to end. Each test logs in a fresh user, lets the app load the start
 * model from the stub server and launches the game, which opens the main screen. Tests then check
 * tabs, tab pages, red dots, the pages' dot bridge calls, the exit popup and polling. The class
 * shares one server that records every request. dotShows and dotReports count only requests with
 * the current user's token, so earlier tests' requests in the same log don't count. idleUntil and
 * settle drive the main looper while HTTP answers arrive, and idleFor moves the virtual clock for
 * timed behaviour.
 */
package com.norvarel.game.words.main;

import static com.norvarel.game.words.AppCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.game.words.GameApplication;
import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.dialog.ExitDialog;
import com.norvarel.game.words.dialog.UserLabelDialog;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.helper.GameLauncher;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.GameX5Fragment;
import com.norvarel.game.words.ui.WebTabFragment;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.MainRoutes;
import com.norvarel.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen as a logged-in user reaches it from the launcher when the start model asks for
 * it: tabs, tab pages, red dots from the stand-in, the pages' dot API and the exit popup.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Shared by the class; its start route is replaced once in startServer.
     */
    private static StubServer server;
    /**
     * Counts users across tests so each test's user gets its own token and id.
     */
    private static int users = 0;

    /**
     * The current test's user token, used to filter the server's log.
     */
    private String token;
    /**
     * The current test's main screen, set by openMainScreen.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        // the start model asks for the main screen and carries its tabs
        server.route("/game/start", request -> {
            Map<String, Object> model = new HashMap<>();
            model.put("show_main", true);
            model.put("home_tabs", MainRoutes.homeTabs(server));
            Map<String, Object> answer = new HashMap<>();
            // Code 0 only when the request carries app_key, and 1 otherwise.
            answer.put("code", request.param("app_key") == null ? 1 : 0);
            answer.put("data", model);
            return StubServer.json(answer);
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A newly logged-in user starts the app: the launcher loads the start model and opens the game
     * it got; the main screen it opens is set up, its dots loaded and its questionnaire asked.
     */
    private MainActivity openMainScreen() throws InterruptedException {
        // For example, the second call in a run gives token main-user-2 and user id u2.
        token = "main-user-" + (++users);
        UserSession.setUser(new Gson().fromJson("{\"token\":\"" + token + "\",\"user_id\":\"u" + users + "\"}", UserModel.class));
        // Makes sure the app's init has run; the tabs config from the start model is awaited next.
        GameApplication.getInstance().makeSureApplicationInit();
        // this server's start model (another test class may have left its own in the session)
        idleUntil(10000, () -> UserSessionManager.getInstance().getTabsConfig() != null
                && UserSessionManager.getInstance().getTabsConfig().tabs.get(0).url.startsWith(server.baseUrl()));
        GameInfoNew game = new Gson().fromJson("{\"game_id\":\"g1\",\"token\":\"gt\",\"game\":{\"token\":\"st\",\"url\":\""
                + gameUrl() + "\"}}", GameInfoNew.class);
        // With the start model asking for the main screen, launching the game starts MainActivity
        // in single mode.
        GameLauncher.launchGame(RuntimeEnvironment.getApplication(), game);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("single", intent.getStringExtra("mode"));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // the new user's questionnaire is asked as the dots load: both answers are in before the test goes on
        idleUntil(10000, () -> dotShows() > 0 && dots().contains("+100") && ShadowDialog.getLatestDialog() instanceof UserLabelDialog);
        settle(); // and any other dot request on its way
        return controller.get();
    }

    private static String gameUrl() {
        return server.baseUrl() + "/tab/game?level=1";
    }

    /**
     * Lets any request that is on its way arrive and be answered.
     */
    private static void settle() {
        // Thirty rounds of idle plus a 10 ms sleep, about 300 ms, for answers still on their way;
        // an interrupt fails the test.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private int dotShows() {
        int count = 0;
        for (StubServer.Request request : server.requests("/dot/show")) {
            // Only requests carrying this test's token count.
            count += token.equals(request.param("token")) ? 1 : 0;
        }
        return count;
    }

    private List<StubServer.Request> dotReports() {
        List<StubServer.Request> reports = new ArrayList<>();
        // Same token filter, for dot reports.
        for (StubServer.Request request : server.requests("/dot/set")) {
            if (token.equals(request.param("token"))) {
                reports.add(request);
            }
        }
        return reports;
    }

    private ViewGroup tabBar() {
        return controller.get().findViewById(R.id.btv_bottom);
    }

    /**
     * Each tab as "title", with "[label]" for a game label and "(text)" or "(*)" for a red dot.
     */
    private String dots() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tabBar().getChildCount(); i++) {
            View tab = tabBar().getChildAt(i);
            // Tabs are joined by one space, for example "Game[Gift] Home Task(*) Video(+100)".
            text.append(i > 0 ? " " : "").append(((TextView) tab.findViewById(R.id.bottom_tab_title)).getText());
            TextView label = tab.findViewById(R.id.bottom_tab_game_dot);
            TextView dot = tab.findViewById(R.id.bottom_tab_dot);
            if (label.getVisibility() == View.VISIBLE) {
                text.append("[").append(label.getText()).append("]");
            }
            if (dot.getVisibility() == View.VISIBLE) {
                // A visible dot with no text is written as (*).
                text.append("(").append(dot.getText().length() == 0 ? "*" : dot.getText()).append(")");
            }
        }
        return text.toString();
    }

    private String selectedTab() {
        String selected = null;
        for (int i = 0; i < tabBar().getChildCount(); i++) {
            View tab = tabBar().getChildAt(i);
            if (tab.isSelected()) {
                // Fails if two tabs are selected at once.
                assertNull(selected);
                selected = ((TextView) tab.findViewById(R.id.bottom_tab_title)).getText().toString();
            }
        }
        return selected;
    }

    private void clickTab(String title) {
        for (int i = 0; i < tabBar().getChildCount(); i++) {
            View tab = tabBar().getChildAt(i);
            // Clicks every tab whose title matches; the idle after the loop lets the switch finish
            // before the caller checks.
            if (title.contentEquals(((TextView) tab.findViewById(R.id.bottom_tab_title)).getText())) {
                tab.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page(String type) {
        // Tab pages are fragments tagged "tab_" plus the type, for example tab_video.
        return controller.get().getSupportFragmentManager().findFragmentByTag("tab_" + type);
    }

    private WebView webView(String type) {
        return page(type).getView().findViewById(R.id.q_web_view);
    }

    private String callPage(WebView webView, String method, String data) {
        // Calls the page's JavaScript bridge as a page would, with the data wrapped beside the
        // callback stub "cb". The answer is the last JavaScript the WebView evaluated.
        GameBridge bridge = (GameBridge) shadowOf(webView).getJavascriptInterface("_dsbridge");
        bridge.call(method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Presses back; the exit popup it shows once the stay config has come.
     */
    private Dialog pressBack() throws InterruptedException {
        // The latest dialog before the press, so a newly shown popup can be told apart.
        Dialog before = ShadowDialog.getLatestDialog();
        pressBackOnly();
        idleUntil(10000, () -> ShadowDialog.getLatestDialog() != before);
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void pressBackOnly() {
        // Resets toasts so the latest toast checked comes from this press.
        ShadowToast.reset();
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int button) throws InterruptedException {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsShowWithTheGameFirstEachTabShowsItsPageAndTheDotsGoOnePerKindInTabOrder() throws InterruptedException {
        MainActivity activity = openMainScreen();

        assertEquals(View.VISIBLE, tabBar().getVisibility());
        // on screen home comes before task, but the dot order puts task first: one task dot, on task
        assertEquals("Game[Gift] Home Task(*) Video(+100)", dots());
        assertEquals("Game", selectedTab());
        assertTrue(page("game") instanceof GameX5Fragment);
        assertEquals(gameUrl(), ((GameX5Fragment) page("game")).getWebView().getUrl());

        for (String type : MainRoutes.TAB_TYPES) {
            // The tab title is the type with its first letter upper case, for example video gives
            // Video.
            String title = type.substring(0, 1).toUpperCase() + type.substring(1);
            clickTab(title);
            assertEquals(title, selectedTab());
            // The game page was checked above; every other tab is a web page at /tab/<type>.
            if (!"game".equals(type)) {
                assertTrue(page(type) instanceof WebTabFragment);
                assertEquals(server.baseUrl() + "/tab/" + type, webView(type).getUrl());
            }
            for (String other : MainRoutes.TAB_TYPES) {
                if (page(other) != null) {
                    // Only the selected tab's page is visible; pages not created yet are skipped.
                    assertEquals(other.equals(type), page(other).isVisible());
                }
            }
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingATabReportsItsDotAndTheReportedDotClears() throws InterruptedException {
        openMainScreen();

        // Leaving Video reports its dot, and the game tab's dot is reported too, as the sorted
        // reports show.
        clickTab("Video");
        clickTab("Home");
        idleUntil(10000, () -> !dots().contains("+100"));

        List<String> reported = new ArrayList<>();
        for (StubServer.Request report : dotReports()) {
            reported.add(report.param("ids") + ":" + report.param("status"));
        }
        // Sorted so the report order doesn't matter.
        Collections.sort(reported);
        assertEquals("[game:1, video:1]", reported.toString());
        assertFalse(dots().contains("+100"));
        assertFalse(dots().contains("[Gift]"));
    }

    @Test
    public void aPageGetsTheDotsFromTheCacheAndCleansThemThroughTheServer() throws InterruptedException {
        openMainScreen();
        clickTab("Task");
        WebView page = webView("task");
        // Waits for the task tab's report and a second show, then settles so the count of dot
        // requests is stable.
        idleUntil(10000, () -> dotReports().size() == 1 && dotShows() > 1);
        settle();
        int requests = server.requests("/dot/show").size() + server.requests("/dot/info").size();

        String answer = callPage(page, "dot.getRedDots", "{\"tags\":[\"task\",\"video\"],\"type\":\"tree\",\"effectChildren\":true}");

        // getRedDots is answered from cached dots, with no new show or info request.
        assertEquals(requests, server.requests("/dot/show").size() + server.requests("/dot/info").size());
        assertTrue(answer, answer.contains("\"payload\":{\"dots\":[{\"id\":\"task\",\"type\":0,\"gameShow\":false,\"dotShow\":true,"
                + "\"children\":[{\"id\":\"task_sign\",\"type\":0,\"gameShow\":false,\"dotShow\":true},"
                + "{\"id\":\"task_daily\",\"type\":0,\"gameShow\":false,\"dotShow\":true}]},"
                + "{\"id\":\"video\",\"type\":1,\"dotText\":\"+100\",\"gameShow\":false,\"dotShow\":true}]}"));

        int shows = dotShows();
        // "nothing" has no dot, so the report lists only task_sign and task_daily, with status 0
        // and the extra as load_type.
        callPage(page, "dot.cleanRedDots", "{\"tags\":[\"task_sign\",\"nothing\",\"task_daily\"],\"extra\":\"page\"}");
        String query = "{\"tags\":[\"task_sign\",\"video\"]}";
        // Polls until a new show has come and the cache shows task_sign cleared.
        idleUntil(10000, () -> dotShows() > shows && callPage(page, "dot.getRedDots", query).contains("\"dotShow\":false"));

        StubServer.Request report = dotReports().get(dotReports().size() - 1);
        assertEquals("task_sign,task_daily", report.param("ids"));
        assertEquals("0", report.param("status"));
        assertEquals("page", report.param("load_type"));
        answer = callPage(page, "dot.getRedDots", query);
        assertTrue(answer, answer.contains("{\"dots\":[{\"id\":\"task_sign\",\"type\":0,\"gameShow\":false,\"dotShow\":false},"
                + "{\"id\":\"video\",\"type\":1,\"dotText\":\"+100\",\"gameShow\":false,\"dotShow\":true}]}"));

        int before = dotShows();
        // notifyDotUpdate makes exactly one more show request.
        callPage(page, "dot.notifyDotUpdate", "{}");
        idleUntil(10000, () -> dotShows() > before);
        assertEquals(before + 1, dotShows());
    }

    @Test
    public void aTabPageThatFailsToLoadShowsTheErrorViewWhoseRefreshReloadsIt() throws InterruptedException {
        openMainScreen();
        clickTab("Home");
        WebView page = webView("home");
        View errorView = page("home").getView().findViewById(R.id.game_error_view);

        // Feeds a load error to the page's WebViewClient: the error view shows, refresh reloads
        // once, and a new page start hides the view.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_FAILED", page.getUrl());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        errorView.findViewById(R.id.q_error_refresh).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void backShowsTheExitPopupWhoseButtonsEarnCloseAndLeave() throws InterruptedException {
        MainActivity activity = openMainScreen();

        Dialog popup = pressBack();
        assertTrue(popup instanceof ExitDialog);
        // the stay config's texts
        assertEquals("再玩一会儿", ((TextView) popup.findViewById(R.id.exit_title)).getText().toString());
        assertEquals("再玩3分钟可领100金币", ((TextView) popup.findViewById(R.id.exit_message)).getText().toString());
        // Earn closes the popup and switches to the Task tab.
        click(popup, R.id.exit_earn);
        assertFalse(popup.isShowing());
        assertEquals("Task", selectedTab());

        popup = pressBack();
        click(popup, R.id.exit_close);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        popup = pressBack();
        click(popup, R.id.exit_leave);
        assertTrue(activity.isFinishing());
        // Leaving stores today's date with the day's popup count, which is 3 after three popups.
        assertEquals(DialogUtils.getTodayString() + "_3", PreferenceUtil.getString(activity, "exit_intercept_times", ""));
    }

    @Test
    public void theExitPopupShowsThreeTimesADayThenBackTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = openMainScreen();
        // another day's count does not hold back today's popups
        PreferenceUtil.putString(activity, "exit_intercept_times", "20000101_3");
        click(pressBack(), R.id.exit_close);
        assertEquals(DialogUtils.getTodayString() + "_1", PreferenceUtil.getString(activity, "exit_intercept_times", ""));
        // Today's count set to 2 makes the next popup the third and last today.
        PreferenceUtil.putString(activity, "exit_intercept_times", DialogUtils.getTodayString() + "_2");
        click(pressBack(), R.id.exit_close);

        Dialog last = ShadowDialog.getLatestDialog();
        // The fourth press shows no popup but a toast asking to press again.
        pressBackOnly();
        assertEquals("再次点击关闭游戏", ShadowToast.getTextOfLatestToast());
        // Waiting past two seconds makes the next press start a new pair instead of leaving.
        Thread.sleep(2100);
        pressBackOnly();
        assertEquals("再次点击关闭游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press within two seconds finishes the screen, and no new dialog was shown.
        pressBackOnly();
        assertTrue(activity.isFinishing());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dotsArePolledEvery90SecondsWhileTheScreenIsInFront() throws InterruptedException {
        openMainScreen();
        int polls = dotShows();
        clickTab("Video");
        clickTab("Home");
        // each report answered counts as a poll and polls at once: the next one is due 90 s later
        idleUntil(10000, () -> !dots().contains("+100") && dotReports().size() == 2 && dotShows() == polls + 2);
        int shows = dotShows();

        // Sixty seconds into the 90 s interval no poll happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals(shows, dotShows());
        // the 30 s checks find it due within 120 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil(10000, () -> dotShows() > shows);
        assertEquals(shows + 1, dotShows());

        // While paused there is no poll even over 300 s; resuming polls once right away.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        settle();
        assertEquals(shows + 1, dotShows());
        controller.resume();
        idleUntil(10000, () -> dotShows() > shows + 1);
        assertEquals(shows + 2, dotShows());
    }

    @Test
    public void openGameOpensAWebGameAndComesBackToTheTaskTab() throws InterruptedException {
        MainActivity activity = openMainScreen();
        String url = server.baseUrl() + "/tab/game?level=2";

        // Opens the game screen for result with request code 10000 and the URL; an OK result
        // selects the Task tab.
        activity.openGame(url);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10000, started.requestCode);
        assertEquals(url, started.intent.getStringExtra(Const.WEBVIEW_URL));
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        assertEquals("Task", selectedTab());
    }

    @Test
    public void aNewIntentSwitchesToItsTabOrOpensItsGameInTheGameTab() throws InterruptedException {
        openMainScreen();

        // A TAB_FLAG extra selects that tab, while a WEBVIEW_URL extra selects the game tab and
        // loads the URL there.
        controller.newIntent(new Intent().putExtra(MainActivity.TAB_FLAG, "video"));
        assertEquals("Video", selectedTab());

        String next = server.baseUrl() + "/tab/game?level=3";
        controller.newIntent(new Intent().putExtra(Const.WEBVIEW_URL, next));
        assertEquals("Game", selectedTab());
        assertEquals(next, ((GameX5Fragment) page("game")).getWebView().getUrl());
    }
}
