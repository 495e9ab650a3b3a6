package com.norvarel.qu.open.cocos.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Debug and launch settings of the Cocos runtime screen, passed in the intent extra
 * "__cocos_runtime_config__"; makeDefault() is used when the extra is absent.
 */
public class CocosRuntimeConfig implements Parcelable {
    /** A local game package (cpk) that replaces the package url of the game info. */
    public String cpkPath;
    /** A JS entry that replaces the downloaded game sdk script. */
    public String jsSDKEntry;
    public boolean enableDebugger;
    public boolean enableDebugWaitter;
    public boolean enableVconsole;
    public boolean showDebugView;

    public CocosRuntimeConfig() {
    }

    public static CocosRuntimeConfig makeDefault() {
        return new CocosRuntimeConfig();
    }

    protected CocosRuntimeConfig(Parcel in) {
        cpkPath = in.readString();
        jsSDKEntry = in.readString();
        enableDebugger = in.readByte() != 0;
        enableDebugWaitter = in.readByte() != 0;
        enableVconsole = in.readByte() != 0;
        showDebugView = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cpkPath);
        dest.writeString(jsSDKEntry);
        dest.writeByte((byte) (enableDebugger ? 1 : 0));
        dest.writeByte((byte) (enableDebugWaitter ? 1 : 0));
        dest.writeByte((byte) (enableVconsole ? 1 : 0));
        dest.writeByte((byte) (showDebugView ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CocosRuntimeConfig> CREATOR = new Creator<CocosRuntimeConfig>() {
        @Override
        public CocosRuntimeConfig createFromParcel(Parcel in) {
            return new CocosRuntimeConfig(in);
        }

        @Override
        public CocosRuntimeConfig[] newArray(int size) {
            return new CocosRuntimeConfig[size];
        }
    };
}
