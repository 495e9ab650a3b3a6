/*
 * Persists one token string in preferences through PreferenceUtil under a single key. A null or
 * empty token is stored as "", which is also what clearToken writes and what loadToken returns
 * when nothing is stored.
 */
package com.norvarel.game.words.token;

import android.content.Context;
import android.text.TextUtils;

import com.norvarel.framework.core.utils.PreferenceUtil;

public class TokenStore {
    private static final String STORE_KEY__TOKEN = "gapp_token";

    public static void saveToken(Context context, String token) {
        token = TextUtils.isEmpty(token) ? "" : token;
        PreferenceUtil.putString(context, STORE_KEY__TOKEN, token);
    }

    public static void clearToken(Context context) {
        PreferenceUtil.putString(context, STORE_KEY__TOKEN, "");
    }

    public static String loadToken(Context context) {
        return PreferenceUtil.getString(context, STORE_KEY__TOKEN, "");
    }
}
