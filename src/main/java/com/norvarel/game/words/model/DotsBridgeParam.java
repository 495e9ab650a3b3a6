package com.norvarel.game.words.model;

import java.util.Arrays;

/**
 * The red-dot query a page sends through the JS bridge.
 */
public class DotsBridgeParam {
    /**
     * Ids of the dot nodes asked for.
     */
    public String[] tags;
    /**
     * "tree" nests each node's children under it; anything else gives a flat list.
     */
    public String type;
    /**
     * Whether the nodes' children are included (or reported along with them).
     */
    public boolean effectChildren;
    /**
     * Passed on as the load type of a dot report.
     */
    public String extra;

    @Override
    public String toString() {
        return "DotsBridgeParam{tags=" + Arrays.toString(tags) + ", type=" + type
                + ", effectChildren=" + effectChildren + ", extra=" + extra + "}";
    }
}
