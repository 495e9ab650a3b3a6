// Stand-in for the com.sdk.plus wake SDK's WakedResultReceiver, which no registry serves here: it gets the
// broadcast EnhService sends when the app is woken and calls onWaked with the way it was woken.
package com.sdk.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakedResultReceiver extends BroadcastReceiver {

    public static final String ACTION_WAKED = "com.sdk.plus.action.WAKED";
    public static final String EXTRA_WAKED_TYPE = "waked_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_WAKED.equals(intent.getAction())) {
            onWaked(WakedType.valueOf(intent.getStringExtra(EXTRA_WAKED_TYPE)), context, intent);
        }
    }

    public void onWaked(WakedType type, Context context, Intent intent) {
    }
}
