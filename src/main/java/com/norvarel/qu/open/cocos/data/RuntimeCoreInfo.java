package com.norvarel.qu.open.cocos.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Cocos runtime core a game needs: its version, description and secret key, and the url and
 * hash of the core zip for a dynamic core.
 */
public class RuntimeCoreInfo implements Parcelable {
    public String version;
    public String desc;
    public String key;
    public String url;
    public String hash;

    public RuntimeCoreInfo() {
    }

    protected RuntimeCoreInfo(Parcel in) {
        version = in.readString();
        desc = in.readString();
        key = in.readString();
        url = in.readString();
        hash = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(desc);
        dest.writeString(key);
        dest.writeString(url);
        dest.writeString(hash);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RuntimeCoreInfo> CREATOR = new Creator<RuntimeCoreInfo>() {
        @Override
        public RuntimeCoreInfo createFromParcel(Parcel in) {
            return new RuntimeCoreInfo(in);
        }

        @Override
        public RuntimeCoreInfo[] newArray(int size) {
            return new RuntimeCoreInfo[size];
        }
    };
}
