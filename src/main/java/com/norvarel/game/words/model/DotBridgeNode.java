package com.norvarel.game.words.model;

import com.google.gson.Gson;
import com.norvarel.game.words.request.model.DotNode;

import java.util.ArrayList;

/**
 * A red-dot node as the page sees it through the JS bridge.
 */
public class DotBridgeNode {
    public String id;
    public int type;
    public String gameText;
    public String dotText;
    /**
     * The game dot may show: enabled and ready.
     */
    public boolean gameShow;
    /**
     * The dot may show: enabled and ready.
     */
    public boolean dotShow;
    /**
     * Filled only for a "tree" query with children.
     */
    public ArrayList<DotBridgeNode> children;

    public DotBridgeNode(DotNode node) {
        id = node.id;
        type = node.type;
        gameText = node.gameText;
        dotText = node.dotText;
        gameShow = node.gameEnabled && node.gameReady;
        dotShow = node.dotEnabled && node.dotReady;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
