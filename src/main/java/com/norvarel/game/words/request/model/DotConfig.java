package com.norvarel.game.words.request.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The red-dot tree: one node per tab or game, with their children.
 */
public class DotConfig {

    @SerializedName("dots")
    public List<DotNode> dots;
}
