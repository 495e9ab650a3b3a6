/*
 * Gson model of one question: type chooses its holder in GroupAdapter, and subject_list supplies
 * the answer options.
 */
package com.norvarel.game.words.main.user_label.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Topic {

    @SerializedName("type")
    public int type;

    @SerializedName("title")
    public String title;

    @SerializedName("subject_list")
    public ArrayList<Answer> answers;
}
