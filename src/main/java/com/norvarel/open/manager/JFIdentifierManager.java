package com.norvarel.open.manager;

import android.content.Context;

import com.norvarel.open.identifier.IdentifierLoader;
import com.norvarel.platform.log.Logger;

/**
 * Fetches the device's advertising identifiers (OAID, VAID, AAID) once per process through
 * IdentifierLoader and keeps them.
 */
public class JFIdentifierManager {
    private static final String TAG = "JFIdentifierManager";
    private static final JFIdentifierManager INSTANCE = new JFIdentifierManager();

    private boolean started;
    private volatile String oaid = "";
    private volatile String vaid = "";
    private volatile String aaid = "";

    public static JFIdentifierManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initIdentifier(Context context) {
        if (started) {
            return;
        }
        started = true;
        new IdentifierLoader(new IdentifierLoader.Callback() {
            @Override
            public void onCodeReceived(long code) {
                Logger.info(TAG, "identifier sdk code " + code);
            }

            @Override
            public void onIdsReceived(String oaid, String vaid, String aaid) {
                JFIdentifierManager.this.oaid = oaid;
                JFIdentifierManager.this.vaid = vaid;
                JFIdentifierManager.this.aaid = aaid;
                Logger.info(TAG, "identifiers received");
            }
        }).fetchIds(context.getApplicationContext());
    }
}
