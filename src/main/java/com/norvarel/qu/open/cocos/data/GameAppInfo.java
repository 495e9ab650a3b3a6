/*
 * Holds one game package as the server JSON describes it and carries it through Parcels.
 * GameLaunchManager installs it under appId, compares version with the installed mark, downloads
 * url and checks the zip's MD5 against hash.
 */
package com.norvarel.qu.open.cocos.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The game package of a Cocos game: its app id, version, and the url and hash of the package zip.
 */
public class GameAppInfo implements Parcelable {
    /**
     * Maps the JSON key "app_id" for Gson; the other fields use their own names.
     */
    @SerializedName("app_id")
    public String appId;
    public String version;
    public String url;
    public String hash;

    public GameAppInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one without the other
     * mixes the values up.
     */
    protected GameAppInfo(Parcel in) {
        appId = in.readString();
        version = in.readString();
        url = in.readString();
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameAppInfo> CREATOR = new Creator<GameAppInfo>() {
        @Override
        public GameAppInfo createFromParcel(Parcel in) {
            return new GameAppInfo(in);
        }

        @Override
        public GameAppInfo[] newArray(int size) {
            return new GameAppInfo[size];
        }
    };
}
