// Stand-in for the com.sdk.plus wake SDK's EnhService, which no registry serves here. Another app wakes this
// one by starting the app's subclass; the stand-in then tells the app's WakedResultReceiver, by a broadcast
// limited to the app's own package, and stops.
package com.sdk.plus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EnhService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent waked = new Intent(WakedResultReceiver.ACTION_WAKED);
        waked.setPackage(getPackageName());
        waked.putExtra(WakedResultReceiver.EXTRA_WAKED_TYPE, WakedType.SERVICE.name());
        sendBroadcast(waked);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
