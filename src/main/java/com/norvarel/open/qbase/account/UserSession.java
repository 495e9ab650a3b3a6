/*
 * Keeps the logged-in user and token in static fields backed by two preference entries. init must
 * run first because it loads both entries. Until it has, setUser does nothing and getUserId
 * returns an empty string. setUser writes memory and preferences together, while getToken and
 * isLoggedIn read from memory only.
 */
package com.norvarel.open.qbase.account;

import android.content.Context;
import android.text.TextUtils;

import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.open.biz.account.UserModel;

public class UserSession {
    private static Context appContext;

    private static UserModel currentUser;
    private static String token;

    public static void init(Context context) {
        appContext = context;
        token = PreferenceUtil.getString(appContext, "user_token", "");
        currentUser = JSONUtils.toObj(PreferenceUtil.getString(appContext, "user_info", ""), UserModel.class);
    }

    /**
     * A stored user counts as logged in while the session holds a token, its own or the one kept
     * from an earlier user.
     */
    public static boolean isLoggedIn() {
        return currentUser != null && !TextUtils.isEmpty(getToken());
    }

    public static UserModel getUser() {
        // Whenever isLoggedIn is false this returns UserModel.EMPTY, so a stored user without any
        // token is hidden.
        return isLoggedIn() ? currentUser : UserModel.EMPTY;
    }

    public static void setUser(UserModel user) {
        if (appContext == null) {
            return;
        }
        // Null or UserModel.EMPTY means logout: memory and both preference entries are cleared together.
        if (user == null || user == UserModel.EMPTY) {
            currentUser = null;
            token = "";
            PreferenceUtil.putString(appContext, "user_token", token);
            PreferenceUtil.putString(appContext, "user_info", "");
        } else {
            currentUser  = user;
            // A new user with an empty token leaves the earlier token in place, both in memory and
            // in preferences, instead of clearing it.
            if (!TextUtils.isEmpty(user.getToken())) {
                token = user.getToken();
                PreferenceUtil.putString(appContext, "user_token", token);
            }

            PreferenceUtil.putString(appContext, "user_info", JSONUtils.toJSON(currentUser));
        }
    }

    public static String getToken() {
        // The session's token field wins over the user's own. The user's token is only a fallback
        // when the field is empty, for example after init found no stored token.
        if (!TextUtils.isEmpty(token)) {
            return token;
        }
        if (appContext == null) {
            return "";
        }
        if (currentUser == null) {
            return "";
        }
        return TextUtils.isEmpty(currentUser.getToken()) ? "" : currentUser.getToken();
    }

    public static String getUserId() {
        if (appContext == null) {
            return "";
        }
        if (currentUser == null) {
            return "";
        }
        return TextUtils.isEmpty(currentUser.getUserId()) ? "" : currentUser.getUserId();
    }

}
