package com.norvarel.game.words.request.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the older game-detail endpoint: the game token and the game entity.
 */
public class GameRequestResult {

    @SerializedName("token")
    public String token;

    @SerializedName("game")
    public GameEntityModel game;
}
