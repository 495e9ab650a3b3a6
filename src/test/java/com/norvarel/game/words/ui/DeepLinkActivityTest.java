/*
 * Checks where deep links land. Each test resolves a view intent through the package manager and
 * requires it to reach DeepLinkActivity. It then creates that activity with Robolectric and reads
 * the next activity it started. The task-root flag set before create chooses the case. A cold
 * start goes through LauncherActivity, which carries the whole link. A warm start goes straight to
 * the routed screen, with the link's query as extras. Web-page links are checked both for the page
 * address passed on and for an address the route declines.
 */
package com.norvarel.game.words.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.game.words.main.MainActivity;
import com.norvarel.open.biz.login.ui.LoginActivity;
import com.norvarel.qu.open.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    /**
     * Scheme and host shared by the links below; the path after it names a group and a screen, as
     * in /Game/MainActivity.
     */
    private static final String GAPP = "gappopen://com.norvarel.game.words";

    /**
     * Opens the link as the system does (the manifest's filter picks the screen) into a new task
     * (cold) or the app's running task (warm); returns the screen it leads to.
     */
    private static Intent follow(String link, boolean cold) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager exercises the manifest's intent filter, so a link
        // the filter misses fails here rather than inside the activity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);

        ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, view);
        // Set before create so the activity sees it while it handles the link; true stands for a
        // new task, false for the app's running one.
        shadowOf(controller.get()).setIsTaskRoot(cold);
        controller.create();
        // Every case requires the activity to finish within onCreate, after handing the link on.
        assertTrue(controller.get().isFinishing());
        // Null when nothing was started, which pageOffTheAppsServerIsNotOpened relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void coldStartGoesThroughTheLauncher() {
        String link = GAPP + "/Game/MainActivity?tabFlag=task";
        Intent launch = follow(link, true);
        assertScreen(LauncherActivity.class, launch);
        // The launcher receives the untouched link, query included, under schemaUri.
        assertEquals(link, launch.getStringExtra("schemaUri"));
    }

    @Test
    public void loginLinkOpensTheSignIn() {
        // A second scheme, qruntime, with the same host must also resolve to DeepLinkActivity
        // (follow asserts this) and route to User/LoginActivity.
        assertScreen(LoginActivity.class, follow("qruntime://com.norvarel.game.words/User/LoginActivity", false));
    }

    @Test
    public void webLinkOpensThePage() {
        String page = "http://127.0.0.1:9/h5/a.html?x=1";
        // The page address is appended unencoded, and its own query must still survive intact into
        // the extra.
        Intent web = follow(GAPP + "/Game/WebViewActivity?webview_url=" + page, false);
        assertScreen(WebViewActivity.class, web);
        assertEquals(page, web.getStringExtra(Const.WEBVIEW_URL));
    }

    @Test
    public void pageOffTheAppsServerIsNotOpened() {
        String other = "http://127.0.0.2:9/h5/a.html";
        // For this address the WebViewActivity route starts nothing at all, while the X5 route
        // still opens its screen but without the page address.
        assertNull(follow(GAPP + "/Game/WebViewActivity?webview_url=" + other, false));
        Intent x5 = follow(GAPP + "/Game/X5WebViewActivity?webview_url=" + other, false);
        assertScreen(X5WebViewActivity.class, x5);
        assertNull(x5.getStringExtra(Const.WEBVIEW_URL));
    }

    @Test
    public void routedScreenIsReachedWithTheLinksQuery() {
        // Each query parameter becomes a string extra of the same name on the routed screen.
        Intent intent = follow(GAPP + "/Game/MainActivity?tabFlag=task&from=link", false);
        assertScreen(MainActivity.class, intent);
        assertEquals("task", intent.getStringExtra("tabFlag"));
        assertEquals("link", intent.getStringExtra("from"));
    }
}
