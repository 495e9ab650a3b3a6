/*
 * Stand-in for the Cocos2d-x engine's audio focus manager
 * (org.cocos2dx.lib.Cocos2dxAudioFocusManager): b(context) gives the audio focus back.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioManager;

public class Cocos2dxAudioFocusManager {

    private static final AudioManager.OnAudioFocusChangeListener listener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // The stand-in plays no audio, so a focus change has nothing to pause.
                }
            };

    public static void b(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(listener);
    }
}
