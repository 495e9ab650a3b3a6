package com.norvarel.game.words.request.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The current state of the red dots, one entry per node id.
 */
public class DotShowInfo {

    @SerializedName("dots")
    public List<DotNode> dots;
}
