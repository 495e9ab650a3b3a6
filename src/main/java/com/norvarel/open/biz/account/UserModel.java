package com.norvarel.open.biz.account;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the login server returns it and as UserSession stores it. EMPTY stands for
 * no user.
 */
public class UserModel {
    public static final UserModel EMPTY = new UserModel();

    @SerializedName("token")
    private String token;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("is_vip")
    private boolean vip;

    @SerializedName("teen_mode")
    private boolean teenModeOpen;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean isTeenModeOpen() {
        return teenModeOpen;
    }
}
