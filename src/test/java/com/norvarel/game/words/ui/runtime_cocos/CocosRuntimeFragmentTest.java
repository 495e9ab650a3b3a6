/*
 * Opens MainActivity through GameLauncher for a signed-in user whose start model asks for the main
 * screen, then checks the game tab. A game whose detail carries Cocos package and core info runs
 * in CocosRuntimeFragment; a game with only a page address runs in GameX5Fragment. cocosGame
 * points the download addresses and hashes at the test server's CocosRoutes, and awaitRun polls
 * until the engine view is in place and the loading view is gone. NativeCalls records what the
 * page hands the engine, and query parameters on the game page address drive the menu,
 * full-screen, orientation and loading options. Each test saves the previous start model and
 * restores it after waiting out the main screen's follow-up requests.
 */
package com.norvarel.game.words.ui.runtime_cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvarel.game.words.AppCase;
import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.cache.GameConfigManager;
import com.norvarel.game.words.dialog.UserLabelDialog;
import com.norvarel.game.words.helper.GameLauncher;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.request.model.GameStartModel;
import com.norvarel.game.words.ui.GameX5Fragment;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.Const;
import com.norvarel.qu.open.single.stack.StackManager;
import com.norvarel.stub.server.CocosRoutes;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.MainRoutes;
import com.norvarel.stub.server.StubServer;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen opened for a game (a start model that asks for it): its game tab runs a Cocos game
 * in CocosRuntimeFragment, a web game in GameX5Fragment. The game's page address carries the page's
 * parameters (show_menu, full_screen, orientation, show_loading, loading_timeout) as query.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosRuntimeFragmentTest {

    /**
     * Gson's fromJson reads leniently, which accepts the single-quoted JSON used throughout.
     */
    private static final Gson GSON = new Gson();
    private static StubServer server;

    private Application app;
    /** The clock (uptime) just before and just after the last screen was opened. */
    private long openedFrom;
    private long openedUntil;
    /**
     * The session's start model from before the test, put back by signOut.
     */
    private GameStartModel previousStartModel;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signInWithStartModelShowingMain() {
        app = RuntimeEnvironment.getApplication();
        UserSession.setUser(GSON.fromJson("{'token':'t1','user_id':'u1'}", UserModel.class));
        previousStartModel = UserSessionManager.getInstance().getStartModel();
        // the main screen with its tabs (GameConfigManager fixes its tab order from the first one opened)
        Map<String, Object> model = new HashMap<>();
        model.put("show_main", true);
        model.put("home_tabs", MainRoutes.homeTabs(server));
        // Converted through a JSON tree, so the map's keys fill GameStartModel by its serialized
        // field names.
        UserSessionManager.getInstance().saveStartModel(app, GSON.fromJson(GSON.toJsonTree(model), GameStartModel.class));
        // NativeCalls.calls is static; it is cleared so call and scripts see this test's engine
        // calls only.
        NativeCalls.calls.clear();
        server.clearRequests();
    }

    @After
    public void signOut() throws InterruptedException {
        // Once its splash is gone (300 ms on) the main screen asks for the questionnaire and its red dots:
        // the answers are let in before the test ends. A late one would reach the next test while its app
        // is made; a lost dot config leaves GameConfigManager (one per JVM) waiting for it for good.
        idleUntil(SystemClock.uptimeMillis() + 300);
        // Polls at most 200 times, 10 ms apart with the looper drained, until the questionnaire
        // dialog shows and the config knows the game entry; after that it goes on without failing.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof UserLabelDialog
                && GameConfigManager.getInstance().findGame("game") != null); i++) {
            idle();
            Thread.sleep(10);
        }
        UserSession.setUser(null);
        UserSessionManager.getInstance().saveStartModel(app, previousStartModel);
    }

    @Test
    public void cocosGameInfoRunsTheGameInTheGameTab() throws Exception {
        MainActivity activity = open(cocosGame(""));
        CocosRuntimeFragment page = gamePage(activity);
        ViewGroup container = awaitRun(page);

        // The engine's view comes first and is visible; the second child is the loading view,
        // which awaitRun already required to be gone.
        assertEquals(2, container.getChildCount());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        // The core and the game package are each downloaded exactly once.
        assertEquals(1, server.requests(CocosRoutes.CORE).size());
        assertEquals(1, server.requests(CocosRoutes.GAME).size());
        // nativeSetAppEnv receives one flat String array of name and value pairs, so a value sits
        // right after its name: the path is found at the index of _rt_file_app_package_path plus
        // one.
        List<String> env = Arrays.asList((String[]) call("nativeSetAppEnv").args.get(0));
        String packageDir = env.get(env.indexOf("_rt_file_app_package_path") + 1);
        // g1 is the app id set in cocosGame; a project.json file in that folder shows the package
        // was unpacked there.
        assertTrue(packageDir, packageDir.endsWith("/g1/package"));
        assertTrue(new File(packageDir, "project.json").isFile());
    }

    @Test
    public void runtimeInitFailureShowsErrorWithRetryThatInitsAgain() throws Exception {
        // A file where the runtime keeps its games: it cannot make its folder.
        File apps = new File(app.getFilesDir(), "cocos_runtime/app");
        // The parent is made first so createNewFile can put a plain file at the path the runtime
        // wants as a folder.
        apps.getParentFile().mkdirs();
        assertTrue(apps.createNewFile());
        MainActivity activity = open(cocosGame(""));
        View error = activity.findViewById(R.id.cocos_loading_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The error text is checked only by its opening words.
        assertTrue(((TextView) activity.findViewById(R.id.cocos_loading_error_text)).getText().toString().startsWith("初始化失败!"));

        // With the file gone the retry can succeed, and the game must run without the screen being
        // reopened.
        apps.delete();
        activity.findViewById(R.id.cocos_loading_retry).performClick();
        awaitRun(gamePage(activity));
    }

    @Test
    public void webGameInfoShowsTheGameX5FragmentWithItsAddress() {
        // Without a detail there is no Cocos info, so the tab takes the web-game path.
        GameInfoNew web = GSON.fromJson("{'game_id':'w1','token':'gt','game':{'token':'st','url':'http://game.example/w1'}}",
                GameInfoNew.class);
        Fragment page = open(web).getSupportFragmentManager().findFragmentById(R.id.frame_content);

        assertTrue(String.valueOf(page), page instanceof GameX5Fragment);
        // The game's page url reaches the fragment as its WEBVIEW_URL argument.
        assertEquals("http://game.example/w1", page.getArguments().getString(Const.WEBVIEW_URL));
    }

    @Test
    public void menuMoreRestartsOrOpensFeedbackBackGoesToTheGameCloseEndsTheScreen() throws Exception {
        // show_menu=1 makes the menu visible as soon as the game runs.
        MainActivity activity = running("?show_menu=1");
        CocosRuntimeFragment page = gamePage(activity);
        View root = page.getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.q_runtime_menu).getVisibility());

        View webViewBefore = page.getWebView();
        root.findViewById(R.id.q_runtime_menu_more_btn).performClick();
        // The more dialog lists two entries: restart first, feedback second.
        ViewGroup entries = ShadowDialog.getLatestDialog().findViewById(R.id.q_more_list);
        assertEquals(2, entries.getChildCount());
        entries.getChildAt(0).performClick();
        idle();
        // scripts() is also the failure message, so a failure shows every script the page ran.
        assertTrue(scripts(), scripts().contains("miniGameMenuClick") && scripts().contains("restart"));
        // Restart replaces the page's web view with a new one.
        assertNotSame(webViewBefore, page.getWebView());
        root.findViewById(R.id.q_runtime_menu_more_btn).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.q_more_list)).getChildAt(1).performClick();
        // Feedback opens a screen whose page address contains /feedback/.
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertTrue(feedback.getStringExtra(Const.WEBVIEW_URL), feedback.getStringExtra(Const.WEBVIEW_URL).contains("/feedback/"));

        // Once loading is over, back is passed to the game as an event and does not close the
        // screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(scripts(), scripts().contains("miniGameBackClick"));
        assertFalse(activity.isFinishing());

        root.findViewById(R.id.q_runtime_menu_close_btn).performClick();
        idle();
        assertTrue(scripts(), scripts().contains("miniGameMenuCloseClick"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileLoadingReturnsToThePageBelowOnTheStack() throws Exception {
        // A WebViewActivity opened first, so that it sits below the game screen on the stack.
        Intent below = new Intent(app, WebViewActivity.class).putExtra(Const.WEBVIEW_URL, "http://game.example/list");
        WebViewActivity list = Robolectric.buildActivity(WebViewActivity.class, below).setup().get();
        MainActivity activity = running("?show_loading=true");

        // While loading shows, back starts the screen below again and finishes the game screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Finished so it does not sit below the screens of later tests.
        list.finish();
    }

    @Test
    public void backWhileLoadingWithNoPageBelowIsLeftToTheScreen() throws Exception {
        MainActivity activity = running("?show_loading=true");
        StackManager.recycleTask(CocosRuntimeFragment.class); // the screens earlier tests left open are not below it
        // false from onKeyDown leaves back to the activity's own handling.
        assertFalse(gamePage(activity).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void fullScreenTwoKeepsImmersiveOnlyWithoutACutout() throws Exception {
        assertTrue(immersiveAfterReturn("?full_screen=2"));
        // A top cutout with an 80-pixel inset and bounding rect from x 400 to 680; it stays set
        // for the rest of this test.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        assertFalse(immersiveAfterReturn("?full_screen=2"));
        // full_screen=1 keeps immersive mode even with the cutout still set.
        assertTrue(immersiveAfterReturn("?full_screen=1"));
    }

    @Test
    public void orientationIsLandscapeOnlyWhenAsked() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, running("?orientation=landscape").getRequestedOrientation());
        // The value is matched case-sensitively: LANDSCAPE gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, running("?orientation=LANDSCAPE").getRequestedOrientation());
    }

    @Test
    public void loadingShowsUntilTheTimeoutThenTheMenuMovesLeft() throws Exception {
        View root = gamePage(running("?show_loading=true&show_menu=2&loading_timeout=3000")).getRootView();
        View loading = root.findViewById(R.id.game_loading_view);
        assertEquals(View.VISIBLE, root.findViewById(R.id.q_runtime_menu).getVisibility());
        // The 3000 ms timeout starts somewhere while the screen opened, between openedFrom and
        // openedUntil. At openedFrom + 2999 it cannot have run out, and at openedUntil + 3000 it
        // surely has. For example, if opening spans uptime 1000 to 1040, loading still shows at
        // 3999 and is gone by 4040.
        idleUntil(openedFrom + 2999);
        assertEquals(View.VISIBLE, loading.getVisibility());
        idleUntil(openedUntil + 3000);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.q_runtime_menu).getVisibility());
        // After loading, show_menu=2 has the menu at q_runtime_menu_l in place of q_runtime_menu.
        assertEquals(View.VISIBLE, root.findViewById(R.id.q_runtime_menu_l).getVisibility());
    }

    /** Runs the main looper with the clock moved on to that uptime. */
    private static void idleUntil(long uptime) {
        // Math.max keeps the duration at zero when that uptime has already passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }

    /** The screen opened for a Cocos game, once the game runs (the clock stands still meanwhile). */
    private MainActivity running(String query) throws InterruptedException, IOException {
        openedFrom = SystemClock.uptimeMillis();
        MainActivity activity = open(cocosGame(query));
        openedUntil = SystemClock.uptimeMillis();
        awaitRun(gamePage(activity));
        return activity;
    }

    /** Whether the page puts the screen back in immersive mode when its tab shows again. */
    private boolean immersiveAfterReturn(String query) throws Exception {
        MainActivity activity = running(query);
        CocosRuntimeFragment page = gamePage(activity);
        View decor = activity.getWindow().getDecorView();
        // Cleared first, so any immersive flag seen afterwards comes from onVisibilityChanged.
        decor.setSystemUiVisibility(0);
        page.onVisibilityChanged(true);
        // Only SYSTEM_UI_FLAG_IMMERSIVE_STICKY is tested; other flags are ignored.
        return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
    }

    /** A Cocos game whose core and package the stand-in serves; query is the game page address's query. */
    private static GameInfoNew cocosGame(String query) throws IOException {
        String base = server.baseUrl();
        // The game url carries the query. The package and core urls point at this server, with md5
        // hashes of the same bytes CocosRoutes builds for g1 1.0.0 and core 1.3.8.
        return GSON.fromJson("{'game_id':'g1','token':'gt','game':{'token':'st','url':'http://game.example/g1" + query
                + "'},'detail':{'game_app_info':{'app_id':'g1','version':'1.0.0','url':'" + base + CocosRoutes.GAME
                + "?app_id=g1&version=1.0.0','hash':'" + CocosRoutes.md5(CocosRoutes.gamePackage("g1", "1.0.0"))
                + "'},'cocos_core_info':{'version':'1.3.8','url':'" + base + CocosRoutes.CORE + "?version=1.3.8','hash':'"
                + CocosRoutes.md5(CocosRoutes.coreZip("1.3.8")) + "'}}}", GameInfoNew.class);
    }

    /** Launches the game as the launcher does and opens the screen it starts. */
    private MainActivity open(GameInfoNew game) {
        // Launched from the application, so the started intent is read from the application's
        // shadow.
        GameLauncher.launchGame(app, game);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static CocosRuntimeFragment gamePage(MainActivity activity) {
        return (CocosRuntimeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    /** Waits until the game runs: the engine's view in the container, the launch's loading view gone. */
    private static ViewGroup awaitRun(CocosRuntimeFragment page) throws InterruptedException {
        ViewGroup container = (ViewGroup) page.getView();
        // Polls with a limit of 10000 until the container holds two children and the second, the
        // loading view, is gone.
        AppCase.idleUntil(10000, () -> container.getChildCount() == 2 && container.getChildAt(1).getVisibility() == View.GONE);
        return container;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NativeCalls.Call call(String name) {
        // Iterates over a copy so calls added meanwhile cannot disturb the loop; the first call
        // with that name is returned.
        for (NativeCalls.Call call : new ArrayList<>(NativeCalls.calls)) {
            if (call.name.equals(name)) {
                return call;
            }
        }
        // The failure message lists every recorded call.
        throw new AssertionError("no " + name + " in " + NativeCalls.calls);
    }

    /** The scripts the page ran in the game (its events), as one text. */
    private static String scripts() {
        StringBuilder text = new StringBuilder();
        for (NativeCalls.Call call : new ArrayList<>(NativeCalls.calls)) {
            // Only nativeOnRunScript calls count; each contributes its first argument, the script
            // text, on its own line.
            if (call.name.equals("nativeOnRunScript")) {
                text.append(call.args.get(0)).append('\n');
            }
        }
        return text.toString();
    }
}
