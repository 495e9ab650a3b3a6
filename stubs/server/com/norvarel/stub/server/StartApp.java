// The start command's runner (README, "Start"): Robolectric is the app's host here. It starts the game
// server's stand-in, boots the real GameApplication, opens LauncherActivity as the launcher icon does, follows
// every screen the app starts, and prints what the user sees (activity, dialogs, visible texts).
// -Dstart.clicks="text1,text2" clicks each button showing one of those texts when it appears, once; "允许" or
// "拒绝" answers the system's permission prompt.
package com.norvarel.stub.server;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.words.launcher.LauncherActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.NativeCalls;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String ALLOW = "允许";
    private static final String DENY = "拒绝";
    private static StubServer server;
    private ShadowActivity.PermissionsRequest answered;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName() + " started, server stand-in at " + server.baseUrl());
        LinkedList<String> clicks = new LinkedList<>();
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.trim().isEmpty()) {
                clicks.add(click.trim());
            }
        }
        // the launcher waits for the same signal: print the flags the app holds once they are loaded
        final boolean[] loaded = new boolean[1];
        SwitchManager.getLoadedNotifier().whenReady(value -> loaded[0] = true);
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        StringBuilder flags = new StringBuilder();
        for (String name : SwitchRoutes.FLAGS.keySet()) {
            flags.append(' ').append(name).append('=').append(SwitchManager.getInstance().isEnabled(name));
        }
        System.out.println("== flags SwitchManager holds:" + flags);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        Activity top = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        String last = "";
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(type, next).setup().get();
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            String screen = top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : "")
                    + (dialog != null && dialog.isShowing() ? " + dialog" : "") + ": " + texts;
            if (!screen.equals(last)) {
                System.out.println("== screen " + screen);
                last = screen;
                end = System.currentTimeMillis() + 5000;
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                System.out.println("== system asks for " + Arrays.toString(asked.requestedPermissions));
                boolean allow = clicks.remove(ALLOW);
                if (allow || clicks.remove(DENY)) {
                    System.out.println("== " + (allow ? "allow" : "deny"));
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (allow) {
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                    }
                    answered = asked;
                    top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    continue;
                }
                answered = asked;
            }
            String clicked = null;
            for (String text : clicks) {
                if (!ALLOW.equals(text) && !DENY.equals(text) && click(root, text)) {
                    clicked = text;
                    break;
                }
            }
            if (clicked != null) {
                clicks.remove(clicked);
                System.out.println("== click \"" + clicked + "\"");
                continue;
            }
            Thread.sleep(50);
        }
        System.out.println("== requests the server stand-in received: " + paths());
        List<String> engineCalls = new ArrayList<>();
        for (NativeCalls.Call call : new ArrayList<>(NativeCalls.calls)) {
            engineCalls.add(call.name);
        }
        if (!engineCalls.isEmpty()) {
            System.out.println("== calls the Cocos engine received: " + engineCalls);
        }
        // the cold-start report goes out about 12 s after the first screen (its 2 s check, then the log batch)
        for (int i = 0; i < 300 && coldStartSteps() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== cold-start steps reported: " + coldStartSteps());
    }

    private String coldStartSteps() {
        for (StubServer.Request request : server.requests(LogServerRoutes.PATH)) {
            for (JsonElement event : JsonParser.parseString(request.param("data")).getAsJsonArray()) {
                JsonObject object = event.getAsJsonObject();
                if (object.has("event") && "allspark_cold_start".equals(object.get("event").getAsString())) {
                    return String.valueOf(object.get("extend_info"));
                }
            }
        }
        return null;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (StubServer.Request request : server.requests()) {
            paths.add(request.method + " " + request.path);
        }
        return paths;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            texts.add("[web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof Cocos2dxGLSurfaceView) {
            texts.add("[Cocos game view]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static boolean click(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
