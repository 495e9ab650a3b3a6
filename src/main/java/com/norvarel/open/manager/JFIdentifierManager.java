/*
 * Starts one identifier fetch per process and, when the ids arrive, puts them into DataTracker's
 * common parameters; the code callback is only logged.
 */
package com.norvarel.open.manager;

import android.content.Context;

import com.norvarel.open.identifier.IdentifierLoader;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.platform.log.Logger;

/**
 * Fetches the device's advertising identifiers (OAID, VAID, AAID) once per process through
 * IdentifierLoader; once they arrive, every report to the log server carries them.
 */
public class JFIdentifierManager {
    private static final String TAG = "JFIdentifierManager";
    private static final JFIdentifierManager INSTANCE = new JFIdentifierManager();

    private boolean started;

    public static JFIdentifierManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initIdentifier(Context context) {
        if (started) {
            return;
        }
        // Set before the fetch starts, so a fetch that fails or never answers is not retried in
        // this process; synchronized keeps concurrent first calls from starting two loaders.
        started = true;
        new IdentifierLoader(new IdentifierLoader.Callback() {
            @Override
            public void onCodeReceived(long code) {
                Logger.info(TAG, "identifier sdk code " + code);
            }

            @Override
            public void onIdsReceived(String oaid, String vaid, String aaid) {
                DataTracker.putCommonParam("oaid", oaid);
                DataTracker.putCommonParam("vaid", vaid);
                DataTracker.putCommonParam("aaid", aaid);
                Logger.info(TAG, "identifiers received");
            }
        }).fetchIds(context.getApplicationContext());
    }
}
