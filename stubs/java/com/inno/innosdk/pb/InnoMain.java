// Stand-in for the Inno device SDK's InnoMain (device token ids and install attribution), not
// served by any registry: only the members this app calls. The device token id (tkid) and the
// user-side id (tuid) are random ids made on first use and kept in the app's preferences. There is
// no attribution service here, so the sub-channel result is empty.
package com.inno.innosdk.pb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InnoMain {
    private static final String PREFS = "inno_sdk";
    private static final String KEY_TKID = "tkid";
    private static final String KEY_TUID = "tuid";
    private static final String KEY_USER = "user_id";

    public static void startInno(Context context, String userId, CallBack callBack, SubChannelReturn subChannelReturn) {
        try {
            loadInfo(context);
            loadTuid(context);
            prefs(context).edit().putString(KEY_USER, userId == null ? "" : userId).apply();
        } catch (Throwable t) {
            if (callBack != null) {
                callBack.onResult(1, String.valueOf(t));
            }
            return;
        }
        if (callBack != null) {
            callBack.onResult(0, null);
        }
        if (subChannelReturn != null) {
            subChannelReturn.getResult("");
        }
    }

    public static String loadInfo(Context context) {
        return loadId(context, KEY_TKID);
    }

    public static String loadTuid(Context context) {
        return loadId(context, KEY_TUID);
    }

    private static synchronized String loadId(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public interface CallBack {
        void onResult(int what, String errorInfo);
    }

    public interface SubChannelReturn {
        void getResult(String resultSubChannel);
    }
}
