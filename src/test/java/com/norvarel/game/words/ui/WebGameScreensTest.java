/*
 * Opens the H5 game screens the way GameLauncher does and checks several things: which activity is
 * chosen, what page it loads, how calls travel over the JavaScript bridge in both directions and
 * how back behaves. launch first makes the app fetch its start model from the test server's
 * /game/start route. It then hands GameLauncher a GameInfoNew holding only a page address and a
 * token, and builds whichever activity was started. The GAME_RUNTIME meta-data and App.debug steer
 * the choice between WebViewActivity and X5WebViewActivity, and a start model with show_main sends
 * the game to MainActivity. RecordingWebView keeps every evaluated script so the ad events sent to
 * the page can be checked in order.
 */
package com.norvarel.game.words.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norvarel.framework.core.common.App;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.ad.SplashAdManager;
import com.norvarel.game.words.helper.GameLauncher;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.game.words.request.model.GameEntityModel;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.bridge.GameBridge;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.WebRoutes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The H5 game screens as the launcher opens them: routing, the page from the stand-in, the JS
 * bridge both ways and the back key.
 */
@RunWith(RobolectricTestRunner.class)
// the splash view times itself by the wall clock: instrumented, it follows Robolectric's clock
@Config(shadows = WebGameScreensTest.RecordingWebView.class, instrumentedPackages = "com.norvarel.game.words.view")
public class WebGameScreensTest {

    /** Keeps every script the app asks a web view to run (ShadowWebView keeps the last only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, so it holds the scripts of one web view; checks clear it before the
         * sequence they count.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still passes the call on to ShadowWebView, so getLastEvaluatedJavascript keeps
            // working alongside the list.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Shared by all tests of the class; its /game/start route is rewritten by each launch.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void webGameOpensInWebViewActivityAndLoadsThePage() throws Exception {
        // Game page address on this server for game id 7.
        String page = WebRoutes.pageUrl(server, "7");
        WebViewActivity screen = launch(WebViewActivity.class, page);

        assertEquals(page, shadowOf(screen.getWebView()).getLastLoadedUrl());
        assertBackTwiceCloses(screen);
    }

    @Test
    public void x5RuntimeOpensX5WebViewActivity() throws Exception {
        // Lower-case x5 in the meta-data makes the launcher pick X5WebViewActivity.
        setGameRuntime("x5");
        String page = WebRoutes.pageUrl(server, "8");
        X5WebViewActivity screen = launch(X5WebViewActivity.class, page);

        // X5WebViewActivity wraps its web view; getView gives the android WebView, whose shadow
        // records the loaded url.
        assertEquals(page, shadowOf((WebView) screen.getWebView().getView()).getLastLoadedUrl());
        assertBackTwiceCloses(screen);
    }

    @Test
    public void debugBuildKeepsTheSystemWebView() throws Exception {
        // With the X5 runtime set but App.debug true, launch still expects WebViewActivity;
        // launch's own assertion on the started screen is the whole check.
        setGameRuntime("X5");
        App.debug = true;
        try {
            launch(WebViewActivity.class, WebRoutes.pageUrl(server, "9"));
        } finally {
            // App.debug is a static shared by every test, so it is reset even when launch fails.
            App.debug = false;
        }
    }

    @Test
    public void startModelShowingMainOpensTheMainScreen() throws Exception {
        startModel(true);
        // A bare Activity is enough as the context GameLauncher starts from; its shadow records
        // the started intent.
        Activity launcher = Robolectric.setupActivity(Activity.class);
        GameLauncher.launchGame(launcher, gameInfo(WebRoutes.pageUrl(server, "7")));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The page address reaches MainActivity in the same WEBVIEW_URL extra that the game
        // screens read.
        assertEquals(WebRoutes.pageUrl(server, "7"), started.getStringExtra(Const.WEBVIEW_URL));
    }

    @Test
    public void pageCallsReachNativeCode() throws Exception {
        WebViewActivity screen = launch(WebViewActivity.class, WebRoutes.pageUrl(server, "7"));
        // _dsbridge is the name under which the bridge object is registered on the web view.
        GameBridge bridge = (GameBridge) shadowOf(screen.getWebView()).getJavascriptInterface("_dsbridge");
        View skip = screen.findViewById(R.id.ad_splash_close);
        // Seven seconds of looper time: the splash view's timing follows Robolectric's clock
        // because its package is instrumented, so by then the close control is hidden.
        idleFor(7);
        assertEquals(View.GONE, skip.getVisibility());

        // The bridge answers synchronously with JSON whose errcode is 0; the view change needs the
        // main looper to run.
        assertTrue(callFromPage(bridge, "splash.hideSplashView", "{}", "_game_cb1").contains("\"errcode\":0"));
        idle();
        assertEquals(View.VISIBLE, skip.getVisibility());
        String answer = shadowOf(screen.getWebView()).getLastEvaluatedJavascript();
        // The result is also sent back to the page as a script addressing window["_game_cb1"], the
        // callback name passed in _dscbstub.
        assertTrue(answer, answer.contains("window[\"_game_cb1\"]") && answer.contains("\"errcode\":0"));

        ViewGroup banner = screen.findViewById(R.id.game_ad_banner);
        assertEquals(0, banner.getChildCount());
        // A banner ad load adds exactly one child to the banner container once the looper runs.
        callFromPage(bridge, "ad.loadPanolinAd", "{\"ad_type\":\"banner\"}", "_game_cb2");
        idle();
        assertEquals(1, banner.getChildCount());
    }

    /** As the page's callNative calls the bridge: on the web view's own thread, not the main one. */
    private static String callFromPage(GameBridge bridge, String name, String data, String callback) throws Exception {
        // A one-element array lets the lambda hand back its result; join orders the thread's write
        // before the read below.
        String[] answer = new String[1];
        // The thread is named JavaBridge, like the thread on which a WebView runs its
        // JavaScript-interface calls.
        Thread javaBridge = new Thread(() -> answer[0] = bridge.call(name,
                "{\"data\":" + data + ",\"_dscbstub\":\"" + callback + "\"}"), "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        return answer[0];
    }

    @Test
    public void adEventsReachThePageThroughCallHandler() throws Exception {
        WebViewActivity web = launch(WebViewActivity.class, WebRoutes.pageUrl(server, "7"));
        // The same event checks run on both screens; the X5 screen needs the runtime switched
        // before its launch.
        assertAdEventsReachPage(web, (WebView) web.getWebView());
        setGameRuntime("x5");
        X5WebViewActivity x5 = launch(X5WebViewActivity.class, WebRoutes.pageUrl(server, "8"));
        assertAdEventsReachPage(x5, (WebView) x5.getWebView().getView());
    }

    @Test
    public void tabOpenedScreensSkipStartupReports() {
        for (Class<? extends Activity> screen : Arrays.asList(WebViewActivity.class, X5WebViewActivity.class)) {
            // The durations map is static, so it is cleared and seeded with one entry; any key a
            // screen adds then shows up.
            StartupReporter.clearDurations();
            StartupReporter.getDurations().put("launch", 1L);
            // as MainActivity.openGame opens a game from a tab
            Intent intent = new Intent(app(), screen)
                    .putExtra(Const.WEBVIEW_URL, WebRoutes.pageUrl(server, "7"))
                    .putExtra("show_bar", true)
                    .putExtra("open_from", "tab");
            // A full lifecycle up to destroy, so a report made at any of these stages would appear
            // in the map.
            Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
            // Only the seeded launch entry may remain after each screen.
            assertEquals(Collections.singleton("launch"), StartupReporter.getDurations().keySet());
        }
    }

    /**
     * Calls the bridge directly on the test thread and reads the page-bound scripts
     * RecordingWebView kept. A banner load must yield exactly a got event and then a show event,
     * in that order. Clicking the banner view yields a click event, hiding it a close event with
     * reward false, and a splash load an error event.
     */
    private void assertAdEventsReachPage(Activity screen, WebView view) throws JSONException {
        GameBridge bridge = (GameBridge) shadowOf(view).getJavascriptInterface("_dsbridge");
        List<String> scripts = ((RecordingWebView) Shadow.extract(view)).scripts;
        // Drops the scripts from the page load, so the two counted below come from this ad load
        // only.
        scripts.clear();
        bridge.call("ad.loadPanolinAd", "{\"data\":{\"ad_type\":\"banner\"}}");
        idle();
        assertEquals(2, scripts.size());
        assertHandler(scripts.get(0), "onGotPanolinAd", "{\"ad_type\":\"banner\",\"type\":\"load\"}");
        assertHandler(scripts.get(1), "onShowPanolinAd", "{\"ad_type\":\"banner\",\"type\":\"show\"}");

        ViewGroup banner = screen.findViewById(R.id.game_ad_banner);
        banner.getChildAt(0).performClick();
        // From here on only the newest script is read, so the checks do not depend on how many
        // scripts came before it.
        assertHandler(last(scripts), "onClickPanolinAd", "{\"ad_type\":\"banner\",\"type\":\"click\"}");
        bridge.call("ad.hidePanolinAd", "{\"data\":{\"ad_type\":\"banner\"}}");
        idle();
        assertHandler(last(scripts), "onClosePanolinAd", "{\"ad_type\":\"banner\",\"type\":\"close\",\"reward\":false}");
        bridge.call("ad.loadPanolinAd", "{\"data\":{\"ad_type\":\"splash\"}}");
        idle();
        // Only ad_type and type are checked for the error; its other fields are left free.
        JSONObject error = new JSONObject(handlerArgument(last(scripts), "onErrorPanolinAd"));
        assertEquals("splash", error.getString("ad_type"));
        assertEquals("error", error.getString("type"));
    }

    /** The script calls the page's handler method with one argument, the JSON text expected. */
    private static void assertHandler(String script, String method, String expected) throws JSONException {
        assertEquals(expected, handlerArgument(script, method));
    }

    /** The one argument the script calls the page's handler method with. */
    private static String handlerArgument(String script, String method) throws JSONException {
        // The script must be window._handleMessageFromNative(...) around a JSON object. The
        // object's method must name the handler, and its data is JSON text of an array with
        // exactly one element, the argument string.
        String prefix = "window._handleMessageFromNative(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
        // For a script of length n this keeps the characters from prefix.length() up to n - 1,
        // dropping the wrapper and the closing parenthesis.
        JSONObject info = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals(method, info.getString("method"));
        // data is parsed a second time because it holds the array as text, not as a nested array.
        JSONArray args = new JSONArray(info.getString("data"));
        assertEquals(1, args.length());
        return args.getString(0);
    }

    private static String last(List<String> list) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the calling test.
        return list.get(list.size() - 1);
    }

    private static void assertBackTwiceCloses(Activity screen) {
        // The first back only shows the expected toast and keeps the screen; the second, sent with
        // no clock advance in between, finishes it.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再次点击关闭游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /** Opens the game at page as the launcher does, checks the screen chosen and shows it. */
    private <T extends Activity> T launch(Class<T> screen, String page) throws Exception {
        // The start model must be settled before launching, since its show_main decides whether
        // GameLauncher starts MainActivity.
        startModel(false);
        Activity launcher = Robolectric.setupActivity(Activity.class);
        GameLauncher.launchGame(launcher, gameInfo(page));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Built from the very intent the launcher started, so the screen sees exactly the
        // launcher's extras.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        // Drains the main looper so the page load and posted work are done before the caller
        // checks.
        idle();
        return activity;
    }

    /** The start model as the app fetches it at launch, with the server's answer for showMain. */
    private void startModel(boolean showMain) throws Exception {
        // Registers the route the app fetches the start model from, with showMain written as JSON
        // true or false.
        server.route("/game/start", request -> StubServer.json(
                "{\"code\":0,\"message\":\"ok\",\"data\":{\"show_main\":" + showMain + "}}"));
        // The splash-ad load is the call that leads the app to fetch the start model here; the
        // loop below waits for the result.
        new SplashAdManager().loadSplashAd(app());
        // Polls at most 100 times, 20 ms apart with the looper drained each time (about two
        // seconds), until the session is ready with the wanted showMain. A model left from an
        // earlier call with the other value keeps it polling.
        for (int i = 0; i < 100 && !(UserSessionManager.getInstance().isGameStartReady()
                && UserSessionManager.getInstance().getStartModel().showMain == showMain); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails here if the polling ran out before the new model arrived.
        assertEquals(showMain, UserSessionManager.getInstance().getStartModel().showMain);
    }

    private static GameInfoNew gameInfo(String page) {
        GameInfoNew info = new GameInfoNew();
        info.gameEntity = new GameEntityModel();
        info.gameEntity.url = page;
        info.gameEntity.token = "service-token";
        return info;
    }

    /** GAME_RUNTIME as the build's manifest meta-data sets it. */
    private static void setGameRuntime(String value) {
        // Writes into the package info Robolectric keeps for the app, so later reads of the
        // application's meta-data see the new value.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("GAME_RUNTIME", value);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs only what is due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock on by that many seconds, running whatever falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
