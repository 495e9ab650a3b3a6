package com.norvarel.qu.open.cocos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the game screen when it finishes, just before the game process exits. It runs in the
 * app's main process, so starting it brings that process up (or keeps it) while the game process
 * goes away; it has nothing else to do and stops itself.
 */
public class DaemonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
