// Stand-in for the HeyTap push SDK's push manager (com.heytap.mcssdk), which no registry serves here, under
// the obfuscated name the app calls: a() is the shared instance, f() unregisters the app from HeyTap push.
package com.heytap.mcssdk;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    /**
     * Unregisters the app from HeyTap push. The HeyTap system push service is not here, so no
     * registration was ever made and there is nothing to cancel.
     */
    public void f() {
    }
}
