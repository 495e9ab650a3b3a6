package com.norvarel.qu.open.cocos.request.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The game token of a launch: the game id and the token the game info came with. Carried in the
 * intent extra "gtoken" and handed back with the game info.
 */
public class GToken implements Parcelable {
    public final String gameId;
    public final String token;

    public GToken(String gameId, String token) {
        this.gameId = gameId;
        this.token = token;
    }

    protected GToken(Parcel in) {
        gameId = in.readString();
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gameId);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GToken> CREATOR = new Creator<GToken>() {
        @Override
        public GToken createFromParcel(Parcel in) {
            return new GToken(in);
        }

        @Override
        public GToken[] newArray(int size) {
            return new GToken[size];
        }
    };
}
