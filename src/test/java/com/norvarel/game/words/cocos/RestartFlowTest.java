/*
 * Checks that creating the Cocos game screen a second time in one process makes the app restart
 * itself. A restart screen is started, the process is killed, and the launcher is started as a new
 * task. That launcher must not finish even when it is not the task root. The game info is built
 * from JSON with local URLs.
 */
package com.norvarel.game.words.cocos;

import static com.norvarel.game.words.launcher.Flows.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.google.gson.Gson;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.CocosGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartFlowTest {

    @Test
    public void cocosScreenCreatedAgainRestartsIntoAFreshLauncher() throws Exception {
        // Just enough game info for createGameIntent: ids, tokens, the game package and the engine
        // package with their versions and URLs.
        GameInfoNew info = new Gson().fromJson("{\"game_id\":\"g\",\"token\":\"gt\",\"game\":{\"token\":\"gt\",\"url\":\"http://127.0.0.1:9/g\"},"
                + "\"detail\":{\"game_app_info\":{\"app_id\":\"g\",\"version\":\"1\",\"url\":\"http://127.0.0.1:9/g.zip\"},"
                + "\"cocos_core_info\":{\"version\":\"1\",\"url\":\"http://127.0.0.1:9/c.zip\"}}}", GameInfoNew.class);
        Intent game = CocosHelper.createGameIntent(RuntimeEnvironment.getApplication(), info);
        ActivityController<CocosGameActivity> first = Robolectric.buildActivity(CocosGameActivity.class, game).create();
        ActivityController<CocosGameActivity> second = Robolectric.buildActivity(CocosGameActivity.class, game).create(); // the engine cannot start twice in one process

        Intent restart = nextScreen();
        // Other screens may be started before it; they are skipped until the restart screen's
        // intent comes.
        while (!RestartAppActivity.class.getName().equals(restart.getComponent().getClassName())) {
            restart = nextScreen();
        }
        ActivityController<RestartAppActivity> restarter = Robolectric.buildActivity(RestartAppActivity.class, restart).setup();
        // Setting up the restart screen kills the current process, which ShadowProcess records by
        // pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Intent launch = nextScreen();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        // The flag is tested by masking, since the intent may carry other flags too.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // started by the app itself, it stays even on top of the game's task
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch);
        // Marked as not the task root before setup, so the launcher is checked in the place
        // described just above.
        shadowOf(launcher.get()).setIsTaskRoot(false);
        launcher.setup();
        assertFalse(launcher.get().isFinishing());

        restarter.pause().stop();
        // Leaving the restart screen finishes it.
        assertTrue(restarter.get().isFinishing());
        // Every controller is destroyed so no activity is left for later tests.
        launcher.destroy();
        first.destroy();
        second.destroy();
    }
}
