package com.norvarel.game.words.request.model;

import com.google.gson.annotations.SerializedName;

/**
 * The exit popup's settings from the server, shown by ExitDialog.
 */
public class ExitPopupConfig {

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;
}
