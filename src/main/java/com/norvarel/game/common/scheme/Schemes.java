package com.norvarel.game.common.scheme;

import android.content.Context;

public class Schemes {

    /**
     * Builds a scheme whose host is this app's package name.
     */
    public static String gappOpenScheme(Context context) {
        return "gappopen://" + context.getPackageName();
    }

    public static String qruntimeScheme(Context context) {
        return "qruntime://" + context.getPackageName();
    }
}
