/*
 * Stand-in for the SmartRefreshLayout library's obfuscated density helper
 * (com.scwang.smartrefresh.layout.d.b), which the splash view calls to turn dp into pixels. Only
 * the called member, under its obfuscated name.
 */
package com.scwang.smartrefresh.layout.d;

import android.content.res.Resources;

public class b {

    /**
     * dp converted to pixels at the screen's density, rounded.
     */
    public static int a(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
