/*
 * Blank activity that drives an app restart. Each time it resumes, it asks the package's restart
 * provider to run "restart" and reports the attempt. It then starts LauncherActivity in a new task
 * and finishes itself when it stops, or after three seconds if it is still alive.
 */
package com.norvarel.game.words.cocos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.norvarel.game.common.tracking.CmdEventReporter;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class RestartAppActivity extends BaseActivity {

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty view is enough, since the activity only runs the restart steps and never shows
        // content.
        setContentView(new View(this));
        CmdEventReporter.reportCmd(12001, "open_restart_app_activity", null);
    }

    @Override
    protected void setupViews() {}

    @Override
    protected BasePresenter createPresenter() {
        return new BasePresenter() {
            @Override
            public void detach() {

            }
        };
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any Throwable from the provider is caught so the launcher still starts; the finally
        // block reports the event either way.
        try {
            Uri uri = Uri.parse("content://" + this.getPackageName() + ".KillMyselfContentProvider");
            getContentResolver().call(uri, "restart", "", null);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Map<String, Object> params = new HashMap<>();
            params.put("app_id", "YOUR_APP_ID");
            params.put("platform", "gapp");
            CmdEventReporter.reportCmd(12001, "kill_main_process", params);
        }

        // Built like a home-screen launch, with the MAIN action and the LAUNCHER category, and
        // limited to this package.
        Intent intent = new Intent(RestartAppActivity.this, LauncherActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DialogUtils.markInternalLaunch(intent);
        startActivity(intent);

        // onStop may already have finished the activity, so it is checked for being alive before
        // finishing; every resume posts another check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isRunning = com.norvarel.framework.core.utils.ActivityUtils.isActivityAlive(RestartAppActivity.this);
                if (isRunning) {
                    finish();
                }
            }
        }, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finishing on stop keeps this activity from being resumed later, which would run the restart
     * steps again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
