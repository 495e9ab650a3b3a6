/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView): a plain
 * View that renders nothing. Once it is on screen with a renderer set, it starts the renderer on
 * the GL thread, as the engine does when its surface is created.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

    private Cocos2dxRenderer renderer;
    private boolean started;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        this.renderer = renderer;
        if (isAttachedToWindow()) {
            start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (renderer != null) {
            start();
        }
    }

    private void start() {
        if (started) {
            return;
        }
        started = true;
        final Cocos2dxRenderer current = renderer;
        Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                current.onSurfaceCreated();
            }
        });
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                current.onGameStarted();
            }
        });
    }
}
