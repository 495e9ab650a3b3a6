package com.norvarel.game.words.request.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norvarel.qu.open.cocos.request.model.CocosGameInfo;

/**
 * The game the launcher opens: its id, the game token, the game entity (page address and service
 * token) and, for a Cocos game, its Cocos detail. Passed to the main screen as an intent extra.
 */
public class GameInfoNew implements Parcelable {

    @SerializedName("game_id")
    public String gameId;

    @SerializedName("token")
    public String token;

    @SerializedName("game")
    public GameEntityModel gameEntity;

    /**
     * The Cocos game config; also read through getGameConfig().
     */
    @SerializedName("detail")
    public CocosGameInfo detail;

    public GameInfoNew() {
    }

    protected GameInfoNew(Parcel in) {
        gameId = in.readString();
        token = in.readString();
        gameEntity = in.readParcelable(GameEntityModel.class.getClassLoader());
        detail = in.readParcelable(CocosGameInfo.class.getClassLoader());
    }

    public String getGameId() {
        return gameId;
    }

    public String getToken() {
        return token;
    }

    public GameEntityModel getGameEntity() {
        return gameEntity;
    }

    public CocosGameInfo getGameConfig() {
        return detail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gameId);
        dest.writeString(token);
        dest.writeParcelable(gameEntity, flags);
        dest.writeParcelable(detail, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameInfoNew> CREATOR = new Creator<GameInfoNew>() {
        @Override
        public GameInfoNew createFromParcel(Parcel in) {
            return new GameInfoNew(in);
        }

        @Override
        public GameInfoNew[] newArray(int size) {
            return new GameInfoNew[size];
        }
    };
}
