package com.norvarel.game.words.request.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One red-dot node (a tab or a game) with its children. The dot config gives the node's id, type
 * and which dots it may show; the show state gives whether each dot is ready now and its text.
 * The shown flags and reportStatus are kept on the device by GameConfigManager.
 */
public class DotNode {

    @SerializedName("id")
    public String id;

    /**
     * 0 task dot, 1 and 2 video dots.
     */
    @SerializedName("type")
    public int type;

    /**
     * 2: closing the game reports the dot instead of hiding it.
     */
    @SerializedName("report_type")
    public int reportType;

    @SerializedName("game_enabled")
    public boolean gameEnabled;

    @SerializedName("dot_enabled")
    public boolean dotEnabled;

    @SerializedName("game_ready")
    public boolean gameReady;

    @SerializedName("dot_ready")
    public boolean dotReady;

    @SerializedName("game_text")
    public String gameText;

    @SerializedName("dot_text")
    public String dotText;

    @SerializedName("children")
    public List<DotNode> children;

    public transient boolean reportStatus;
    public transient boolean gameShown;
    public transient boolean videoShown;
    public transient boolean taskShown;

    /**
     * Takes the show state of node (an entry of the show answer with this node's id).
     */
    public void update(DotNode node) {
        gameReady = node.gameReady;
        dotReady = node.dotReady;
        gameText = node.gameText;
        dotText = node.dotText;
    }

    /**
     * Clears the show state of this node and its children, so a node missing from the next show
     * answer shows no dot.
     */
    public void resetState() {
        gameReady = false;
        dotReady = false;
        if (children != null) {
            for (DotNode child : children) {
                child.resetState();
            }
        }
    }

    public boolean contains(String nodeId) {
        return find(nodeId) != null;
    }

    /**
     * This node or the first descendant with the id, or null.
     */
    public DotNode find(String nodeId) {
        if (TextUtils.equals(id, nodeId)) {
            return this;
        }
        if (children != null) {
            for (DotNode child : children) {
                DotNode found = child.find(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void clearGameShown() {
        gameShown = false;
    }

    public void clearVideoShown() {
        videoShown = false;
    }

    public void clearTaskShown() {
        taskShown = false;
    }
}
