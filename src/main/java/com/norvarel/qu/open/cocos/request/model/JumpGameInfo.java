package com.norvarel.qu.open.cocos.request.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The web address a Cocos game was opened for; its parts become the game's launch options
 * (href, search, host, pathname, protocol).
 */
public class JumpGameInfo implements Parcelable {
    private String url;

    public JumpGameInfo() {
    }

    protected JumpGameInfo(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JumpGameInfo> CREATOR = new Creator<JumpGameInfo>() {
        @Override
        public JumpGameInfo createFromParcel(Parcel in) {
            return new JumpGameInfo(in);
        }

        @Override
        public JumpGameInfo[] newArray(int size) {
            return new JumpGameInfo[size];
        }
    };
}
