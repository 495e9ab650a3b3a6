/*
 * Carries a game's service token and page address from the server's JSON into a Parcel and back,
 * so it can travel inside GameInfoNew and between components.
 */
package com.norvarel.game.words.request.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The game to open: url is the game page's address, token the service token the game is opened
 * with.
 */
public class GameEntityModel implements Parcelable {

    @SerializedName("token")
    public String token;

    @SerializedName("url")
    public String url;

    public GameEntityModel() {
    }

    protected GameEntityModel(Parcel in) {
        // Fields are read in the order writeToParcel writes them, token then url; changing one
        // order without the other swaps the values.
        token = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameEntityModel> CREATOR = new Creator<GameEntityModel>() {
        @Override
        public GameEntityModel createFromParcel(Parcel in) {
            return new GameEntityModel(in);
        }

        @Override
        public GameEntityModel[] newArray(int size) {
            return new GameEntityModel[size];
        }
    };
}
