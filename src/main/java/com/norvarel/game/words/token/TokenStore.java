package com.norvarel.game.words.token;

import android.content.Context;
import android.text.TextUtils;

import com.norvarel.framework.core.utils.PreferenceUtil;

/**
 * Holds one login token in shared preferences; an unset token reads back as an empty string.
 */
public class TokenStore {
    private static final String STORE_KEY__TOKEN = "gapp_token";

    public static void saveToken(Context context, String token) {
        // A null token is stored as an empty string, so loadToken never returns null for it.
        token = TextUtils.isEmpty(token) ? "" : token;
        PreferenceUtil.a(context, STORE_KEY__TOKEN, (Object) token);
    }

    public static void clearToken(Context context) {
        PreferenceUtil.a(context, STORE_KEY__TOKEN, (Object) "");
    }

    public static String loadToken(Context context) {
        return PreferenceUtil.b(context, STORE_KEY__TOKEN, "");
    }
}
