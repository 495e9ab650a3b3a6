/*
 * Stand-in for the Cocos2d-x engine's renderer (org.cocos2dx.lib.Cocos2dxRenderer), under the
 * obfuscated names the runtime uses: the frame interval a, and the hooks e (each frame), f (game
 * started) and g (native ready). It draws nothing; the GL view calls its two start steps.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {

    /** The frame interval in nanoseconds: 60 frames per second. */
    public static long a = 1000000000L / 60;

    /** Called for each drawn frame. */
    public b e;
    /** Called once the game has started. */
    public a f;
    /** Called once the native side is ready for the launch arguments. */
    public c g;

    public interface a {
        void a();
    }

    public interface b {
        void a();
    }

    public interface c {
        void a();
    }

    void onSurfaceCreated() {
        if (g != null) {
            g.a();
        }
    }

    void onGameStarted() {
        if (f != null) {
            f.a();
        }
    }
}
