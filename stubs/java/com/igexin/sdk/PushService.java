// Stand-in for the Getui SDK's PushService (com.igexin.sdk), which no registry serves here. The real
// service keeps Getui's own connection to Getui's servers; no such address is used here, so the stand-in
// is a plain started service that lets the app declare and start its subclass.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
