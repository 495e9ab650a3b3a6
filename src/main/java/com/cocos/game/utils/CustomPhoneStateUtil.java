package com.cocos.game.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.cocos.game.JNI;

/**
 * Tells the game that a phone call interrupts its audio, and when the call is over. Registered on
 * the game's activity when it is created; GameHandle.onDestroy unregisters it. A call that starts
 * while the game is paused is not reported: the game is not playing then.
 */
public final class CustomPhoneStateUtil extends BroadcastReceiver {

    public boolean paused;
    public final Context context;
    private boolean interrupted;

    public CustomPhoneStateUtil(Activity activity) {
        context = activity;
        activity.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (interrupted) {
                interrupted = false;
                JNI.onAudioInterruptedEnd();
            }
        } else if (state != null && !interrupted && !paused) {
            interrupted = true;
            JNI.onAudioInterrupted();
        }
    }
}
