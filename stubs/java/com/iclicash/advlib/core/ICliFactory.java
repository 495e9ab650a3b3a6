// Stand-in for the CPC ad SDK's ICliFactory, not served by any registry: creating it starts the
// SDK, which here only keeps the application context. It loads and shows no ads.
package com.iclicash.advlib.core;

import android.content.Context;

public class ICliFactory {
    private static Context appContext;

    public ICliFactory(Context context) {
        appContext = context.getApplicationContext();
    }
}
