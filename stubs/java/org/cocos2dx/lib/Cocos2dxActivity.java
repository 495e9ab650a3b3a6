/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity, served by no
 * registry), under the obfuscated member names the runtime calls. It is never started as an
 * activity of its own: a(host, options) attaches it to the host activity, gives the game a plain
 * RelativeLayout holding a GL view that renders nothing, and runs the "GL thread" on the main
 * thread. Its lifecycle methods do the engine's part only and do not chain to Activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

    /** Key of the screen mode in the options given to a(Activity, Bundle). */
    public static final String x = "screen_mode";
    /** The screen modes: landscape and portrait, as ActivityInfo names them. */
    public static final int y = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    public static final int z = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /** The context the engine works in: the host activity. */
    public static Context B;

    /** The game view. */
    protected RelativeLayout v;
    /** The GL view inside v; null while no game runs. */
    protected Cocos2dxGLSurfaceView w;
    protected Cocos2dxRenderer A;

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return B;
    }

    /** The host activity, for dialogs and views. */
    public static Activity e() {
        return Cocos2dxHelper.getActivity();
    }

    /** Starts the engine in the host activity; options carry the screen mode under x. */
    public void a(Activity host, Bundle options) {
        attachBaseContext(host);
        B = host;
        Cocos2dxHelper.init(this, host);
        A = new Cocos2dxRenderer();
        v = new RelativeLayout(host);
        w = new Cocos2dxGLSurfaceView(host);
        v.addView(w, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Queues the task on the GL thread, which is the main thread here. */
    public void a(Runnable task) {
        glHandler.post(task);
    }

    public void runOnGLThread(Runnable task) {
        a(task);
    }

    /** Adds a view over the game, inside the game view. */
    public void a(View view, ViewGroup.LayoutParams params) {
        v.addView(view, params);
    }

    @Override
    public void onPause() {
        // Nothing renders, so there is no render loop to pause.
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    /** Ends the game: its view leaves the host and the engine parts are dropped. */
    @Override
    public void onDestroy() {
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        w = null;
        v = null;
        A = null;
    }
}
