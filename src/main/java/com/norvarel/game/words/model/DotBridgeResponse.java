package com.norvarel.game.words.model;

import java.util.ArrayList;

/**
 * Answer of the red-dot query to the page.
 */
public class DotBridgeResponse {
    public ArrayList<DotBridgeNode> dots;

    public DotBridgeResponse(ArrayList<DotBridgeNode> dots) {
        this.dots = dots;
    }
}
