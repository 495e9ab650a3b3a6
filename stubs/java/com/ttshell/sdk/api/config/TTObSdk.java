// Stand-in for the TT shell ad SDK's TTObSdk, not served by any registry: only the member this app
// calls. It keeps the configuration it is started with; it shows no ads.
package com.ttshell.sdk.api.config;

import android.content.Context;
import android.util.Log;

public class TTObSdk {
    private static TTObConfig config;

    public static synchronized void init(Context context, TTObConfig obConfig) {
        config = obConfig;
        Log.i("TTObSdk", "init " + context.getPackageName() + " " + obConfig);
    }
}
