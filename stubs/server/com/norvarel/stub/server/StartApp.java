// The start command's runner (README, "Start"): Robolectric is the app's host here. It starts the game
// server's stand-in, boots the real GameApplication, opens LauncherActivity as the launcher icon does, follows
// every screen the app starts, and prints what the user sees (activity, dialogs, visible texts).
// -Dstart.clicks="text1,text2" clicks, in turn, the button showing that text when it appears.
package com.norvarel.stub.server;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvarel.game.words.launcher.LauncherActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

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
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName() + " started, server stand-in at " + server.baseUrl());
        LinkedList<String> clicks = new LinkedList<>();
        for (String click : System.getProperty("start.clicks", "").split(",")) {
            if (!click.trim().isEmpty()) {
                clicks.add(click.trim());
            }
        }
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
            if (!clicks.isEmpty() && click(root, clicks.peek())) {
                System.out.println("== click \"" + clicks.poll() + "\"");
                continue;
            }
            Thread.sleep(50);
        }
        System.out.println("== requests the server stand-in received: " + paths());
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
