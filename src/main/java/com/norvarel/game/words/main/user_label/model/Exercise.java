/*
 * Gson model of an exercise: a title, two flags, and the topics that GroupAdapter shows as
 * questions.
 */
package com.norvarel.game.words.main.user_label.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Exercise {

    @SerializedName("title")
    public String title;

    @SerializedName("student_flag")
    public boolean studentFlag;

    @SerializedName("answer_flag")
    public boolean answerFlag;

    @SerializedName("topic_list")
    public ArrayList<Topic> topics;

}
