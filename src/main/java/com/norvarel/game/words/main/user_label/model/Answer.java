/*
 * Gson model of one answer option.
 */
package com.norvarel.game.words.main.user_label.model;

import com.google.gson.annotations.SerializedName;

public class Answer {

    @SerializedName("subject")
    public String subject;

    /**
     * GroupAdapter compares this with "1" to set the sex flag.
     */
    @SerializedName("answer")
    public String answer;
}
