/*
 * Runs the Cocos game screen under Robolectric against a local game server, checking the loading
 * tips, the files unpacked under the app's files folder, the run options handed to the engine, and
 * the error view with its retry. One server serves the core, game package and log routes for the
 * whole class. Before each test a user is logged in, the screen's static created flag is reset,
 * and recorded native calls and server requests are cleared. Each test opens the screen through
 * launch, which records every tip and waits for the engine's app env or the error view. Afterwards
 * the looper is idled until the questionnaire dialog shows, the user is logged out and the default
 * routes are put back.
 */
package com.norvarel.game.words.ui;

import static com.norvarel.game.words.AppCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocos.game.CocosGame;
import com.cocos.game.CocosGameRuntime;
import com.cocos.game.JNI;
import com.google.gson.Gson;
import com.norvarel.game.words.R;
import com.norvarel.game.words.cocos.CocosHelper;
import com.norvarel.game.words.dialog.UserLabelDialog;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.stub.server.CocosRoutes;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.LogServerRoutes;
import com.norvarel.stub.server.StubServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Cocos game screen as the launcher opens it: runtime start, check, download and install of
 * the core and the game package from the server stand-in, the run, and the exit the game asks for.
 * Cocos tests keep the default config: the engine's native library loads in one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosGameActivityTest {
    /**
     * The app id used both in the game info and in every path checked under cocos_runtime/app.
     */
    private static final String GAME = "words-cocos";
    /**
     * The core URL and its expected hash are both built from this version, so they always agree.
     */
    private static final String CORE_VERSION = "1.3.8";
    /**
     * Started once and shared by all tests, so each test only clears its recorded requests, and
     * the teardown reinstalls its routes.
     */
    private static StubServer server;

    /**
     * Each text the loading tip showed, in order, as recorded by the watcher that launch adds; a
     * test may clear it before a retry.
     */
    private final List<String> tips = new ArrayList<>();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void logIn() throws Exception {
        // This user id is what the engine later receives as rt_user_id.
        UserSession.setUser(new Gson().fromJson("{\"token\":\"tk-1\",\"user_id\":\"u-7\"}", UserModel.class));
        // Each test is a fresh ":cocos" process, where the screen has not been created yet.
        Field created = CocosGameActivity.class.getDeclaredField("wasCreated");
        // The flag is static, so it is set with a null target; false lets create run as in a new
        // process.
        created.setAccessible(true);
        created.set(null, false);
        // call() returns the first recorded call with a name, so calls left from an earlier test
        // would end the waits at once.
        NativeCalls.calls.clear();
        // The request counts the tests assert, such as 3 and then 4 game downloads, must count
        // this test's requests only.
        server.clearRequests();
    }

    @After
    public void logOut() throws InterruptedException {
        // Once its splash is gone (300 ms on) the screen asks for the questionnaire: its answer is let
        // in here, or it would reach the next test while that test's app is being made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof UserLabelDialog);
        UserSession.setUser(null);
        // Undoes a route a test replaced, such as the game route that serves a wrong package.
        CocosRoutes.install(server);
    }

    @Test
    public void gameInfoOpensScreenThatInstallsCoreAndPackageAndRunsTheGame() throws Exception {
        Intent intent = CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0"));
        assertEquals(CocosGameActivity.class.getName(), intent.getComponent().getClassName());

        launch(intent);

        // Only presence is checked, not order; the message prints the whole list when one tip is
        // missing.
        assertTrue(tips.toString(), tips.containsAll(Arrays.asList("检查Core版本号", "下载Core包", "安装Core包", "安装Core包完成",
                "检查游戏版本", "下载游戏包", "安装游戏包", "安装游戏包完成!", "初始化游戏环境")));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.cocos_loading_progress)).getProgress());
        File files = activity.getFilesDir();
        // The package served for version 1.0 holds one console line naming the game and version,
        // so this proves that exact version was unpacked.
        assertEquals("console.log(\"" + GAME + " 1.0 started\");\n", new String(Files.readAllBytes(
                new File(files, "cocos_runtime/app/" + GAME + "/package/main.js").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(files, "cocos_runtime/core/script/_jsb-runtime.js").isFile());
        assertTrue(new File(files, "cocos_runtime/core/assets/vConsole.html").isFile()); // the vConsole's page
        // The engine's game view is in the container, under the loading view, which is gone.
        ViewGroup container = activity.findViewById(R.id.cocos_game_view);
        // The first child wraps the engine's GL surface view; the second child is the loading
        // view.
        assertTrue(((ViewGroup) container.getChildAt(0)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(View.GONE, container.getChildAt(1).getVisibility());
        // The engine got the run options the runtime filled in.
        List<Object> env = Arrays.asList((Object[]) call("nativeSetAppEnv").args.get(0));
        assertEquals("u-7", after(env, "rt_user_id"));
        assertEquals(GAME, after(env, "rt_game_id"));
        // The core key comes from the key field of cocos_core_info in gameInfo.
        assertEquals("core-key", after(env, "rt_run_opt_jsc_secret_key"));
        assertEquals(new File(files, "cocos_runtime/app/" + GAME + "/package").getAbsolutePath(),
                after(env, "_rt_file_app_package_path"));
        // The start time arrives as a string, so it is parsed before checking it is positive.
        assertTrue(Long.parseLong((String) after(env, "_rt_game_loading_start_time")) > 0);
        assertTrue(((String) after(env, "_rt_core_js_path_array")).endsWith("core/script/_jsb-builtin.js"));
        // The success event reaches the log server asynchronously, so the test waits up to 10000
        // ms for it.
        idleUntil(10000, () -> reported("game_handle_success"));
    }

    @Test
    public void downloadFailureShowsErrorWithRetryThatLaunchesAgain() throws Exception {
        // A package that is not the one the game info's hash names fails every try.
        server.route(CocosRoutes.GAME, request -> new StubServer.Response(200, "application/zip",
                CocosRoutes.gamePackage(GAME, "0.9")));
        launch(CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0")));

        View error = activity.findViewById(R.id.cocos_loading_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.cocos_loading_error_text)).getText().toString()
                .startsWith("游戏包下载失败!"));
        // Three game requests show the download was tried three times before the error showed.
        assertEquals(3, server.requests(CocosRoutes.GAME).size());
        assertFalse(new File(activity.getFilesDir(), "cocos_runtime/app/" + GAME + "/package/main.js").exists());

        // With the matching package back, the retry's download passes the hash check.
        CocosRoutes.install(server);
        // Cleared so the core check result below can only come from the retry.
        tips.clear();
        activity.findViewById(R.id.cocos_loading_retry).performClick();
        idleUntil(10000, () -> call("nativeSetAppEnv") != null);

        assertEquals(View.GONE, error.getVisibility());
        // The core installed by the first launch is not downloaded again.
        assertTrue(tips.contains("检查Core结果:已安装"));
        // One core request over both launches, while game requests go from 3 to 4: only the
        // package is fetched again.
        assertEquals(1, server.requests(CocosRoutes.CORE).size());
        assertEquals(4, server.requests(CocosRoutes.GAME).size());
    }

    @Test
    public void runtimeInitFailureShowsErrorWithRetryThatInitsAgain() throws Exception {
        // A file where the runtime keeps its games: it cannot make its folder.
        File apps = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cocos_runtime/app");
        // The cocos_runtime folder must exist before the empty file can be written inside it.
        apps.getParentFile().mkdirs();
        Files.write(apps.toPath(), new byte[0]);
        launch(CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0")));

        View error = activity.findViewById(R.id.cocos_loading_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.cocos_loading_error_text)).getText().toString()
                .startsWith("初始化失败!"));

        // Removing the file lets the retry's init make the folder.
        apps.delete();
        activity.findViewById(R.id.cocos_loading_retry).performClick();
        idleUntil(10000, () -> call("nativeSetAppEnv") != null);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void queryExitOfTheGameEndsItAndSendsTheScreenToTheBack() throws Exception {
        launch(CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0")));
        ViewGroup container = activity.findViewById(R.id.cocos_game_view);
        // Two children: the engine view's holder and the loading view.
        assertEquals(2, container.getChildCount());

        Method queryExit = JNI.class.getDeclaredMethod("_onJniGameQueryExit", String.class);
        // The entry point is private and static, so it is made accessible and invoked with a null
        // target, as the engine would call it.
        queryExit.setAccessible(true);
        queryExit.invoke(null, "");
        // The exit is posted to the main looper, so nothing is checked before idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(call("nativeExit"));
        // The engine view's holder is removed and only the loading view is left.
        assertEquals(1, container.getChildCount());
        // finish() sends the screen to the back: it is not finished and starts no daemon.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        Intent service;
        // Drains every started service, so any daemon start in the queue fails the test.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(service.getComponent().getClassName().endsWith("DaemonService"));
        }
    }

    @Test
    public void exitIsRefusedWhileOneIsPendingAndForAnotherGame() throws Exception {
        launch(CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0")));
        CocosGameRuntime runtime = CocosGame.getRuntime();
        List<String> results = new ArrayList<>();

        // An app id other than the launched game's fails at once with invalidAppID. The next call
        // starts the exit, and the third, made while that exit is pending, fails with isExiting.
        runtime.exitGame("YOUR_APP_ID", exitListener(results));
        runtime.exitGame(GAME, exitListener(results));
        runtime.exitGame(GAME, exitListener(results));
        assertEquals(Arrays.asList("exitGame.invalidAppID", "exitGame.isExiting"), results);

        // Idling completes the pending exit, whose listener then appends "ok" last.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("exitGame.invalidAppID", "exitGame.isExiting", "ok"), results);
    }

    @Test
    public void storageAnswerOfTheImagePickerReachesTheGame() throws Exception {
        launch(CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), gameInfo("1.0")));
        Method chooseImage = JNI.class.getDeclaredMethod("_onJniChooseImage", int.class, String.class);
        chooseImage.setAccessible(true);
        chooseImage.invoke(null, 1, "album");
        // The picker first asks for a permission; its request code is the one the result must be
        // passed back with.
        assertEquals(65505, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(65505, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // When storage is denied, the game is told the pick finished, with one empty string as its
        // only argument.
        assertEquals(Arrays.asList((Object) ""), call("nativeOnChooseImageComplete").args);
    }

    /**
     * Turns each listener outcome into one string: "ok" on success, the failure's message
     * otherwise.
     */
    private static CocosGameRuntime.GameExitListener exitListener(final List<String> results) {
        return new CocosGameRuntime.GameExitListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure(Throwable throwable) {
                results.add(throwable.getMessage());
            }
        };
    }

    /** The game info the server gives for a Cocos game: the package and the core on the stand-in. */
    private GameInfoNew gameInfo(String version) throws Exception {
        String base = server.baseUrl();
        // Both hashes are MD5s of the bytes the routes serve for those versions, so downloads pass
        // unless a test replaces a route.
        String json = "{\"game_id\":\"g-1\",\"token\":\"gt-1\",\"detail\":{"
                + "\"game_app_info\":{\"app_id\":\"" + GAME + "\",\"version\":\"" + version + "\",\"url\":\""
                + base + CocosRoutes.GAME + "?app_id=" + GAME + "&version=" + version + "\",\"hash\":\""
                + CocosRoutes.md5(CocosRoutes.gamePackage(GAME, version)) + "\"},"
                + "\"cocos_core_info\":{\"version\":\"" + CORE_VERSION + "\",\"desc\":\"core\",\"key\":\"core-key\",\"url\":\""
                + base + CocosRoutes.CORE + "?version=" + CORE_VERSION + "\",\"hash\":\""
                + CocosRoutes.md5(CocosRoutes.coreZip(CORE_VERSION)) + "\"},"
                + "\"js_sdk_url\":\"" + base + CocosRoutes.SDK + "\"}}";
        return new Gson().fromJson(json, GameInfoNew.class);
    }

    /** Starts the screen as the system does, keeping each tip its loading view shows. */
    private void launch(Intent intent) throws InterruptedException {
        ActivityController<CocosGameActivity> controller = Robolectric.buildActivity(CocosGameActivity.class, intent);
        // The watcher is added after create() but before start() and resume(), so tips the screen
        // shows from then on are recorded.
        activity = controller.create().get();
        ((TextView) activity.findViewById(R.id.cocos_loading_tip)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called once per change with the whole new text, so each tip is stored as one
                // entry.
                tips.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Waits up to 10000 ms for success or for the error view; the failure tests rely on the
        // second condition.
        idleUntil(10000, () -> call("nativeSetAppEnv") != null
                || activity.findViewById(R.id.cocos_loading_error).getVisibility() == View.VISIBLE);
    }

    private static NativeCalls.Call call(String name) {
        // The scan holds the list's monitor, so it never runs while another holder of that lock
        // changes the list.
        synchronized (NativeCalls.calls) {
            for (NativeCalls.Call call : NativeCalls.calls) {
                if (call.name.equals(name)) {
                    return call;
                }
            }
        }
        return null;
    }

    private static Object after(List<Object> pairs, String key) {
        // For a list like [rt_user_id, u-7, …], a lookup of rt_user_id gives u-7. If the key is
        // absent, indexOf gives -1 and the first element is returned.
        return pairs.get(pairs.indexOf(key) + 1);
    }

    private static boolean reported(String action) {
        for (StubServer.Request request : server.requests(LogServerRoutes.PATH)) {
            // The action is matched with its quotes, so a longer action name that merely contains
            // it does not count.
            if (request.param("data") != null && request.param("data").contains("\"" + action + "\"")) {
                return true;
            }
        }
        return false;
    }
}
