package com.norvarel.qu.open.cocos.request.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norvarel.qu.open.cocos.data.GameAppInfo;
import com.norvarel.qu.open.cocos.data.RuntimeCoreInfo;

/**
 * What launching a Cocos game needs, as the game info of the server gives it: the game package,
 * the runtime core, the web address the game was opened for, and the url of the game sdk script.
 * Carried in the intent extra "gameinfo".
 */
public class CocosGameInfo implements Parcelable {
    @SerializedName("game_app_info")
    private GameAppInfo gameAppInfo;
    @SerializedName("cocos_core_info")
    private RuntimeCoreInfo cocosCoreInfo;
    @SerializedName("jump_game_info")
    private JumpGameInfo jumpGameInfo;
    @SerializedName("js_sdk_url")
    private String jsSdkUrl;

    public CocosGameInfo() {
    }

    protected CocosGameInfo(Parcel in) {
        gameAppInfo = in.readParcelable(GameAppInfo.class.getClassLoader());
        cocosCoreInfo = in.readParcelable(RuntimeCoreInfo.class.getClassLoader());
        jumpGameInfo = in.readParcelable(JumpGameInfo.class.getClassLoader());
        jsSdkUrl = in.readString();
    }

    public GameAppInfo getGameAppInfo() {
        return gameAppInfo;
    }

    public RuntimeCoreInfo getCocosCoreInfo() {
        return cocosCoreInfo;
    }

    public JumpGameInfo getJumpGameInfo() {
        return jumpGameInfo;
    }

    public String getJsSdkUrl() {
        return jsSdkUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gameAppInfo, flags);
        dest.writeParcelable(cocosCoreInfo, flags);
        dest.writeParcelable(jumpGameInfo, flags);
        dest.writeString(jsSdkUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CocosGameInfo> CREATOR = new Creator<CocosGameInfo>() {
        @Override
        public CocosGameInfo createFromParcel(Parcel in) {
            return new CocosGameInfo(in);
        }

        @Override
        public CocosGameInfo[] newArray(int size) {
            return new CocosGameInfo[size];
        }
    };
}
