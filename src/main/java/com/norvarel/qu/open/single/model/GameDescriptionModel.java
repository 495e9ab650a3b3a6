package com.norvarel.qu.open.single.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * How a game presents itself while it loads: its name, its icon's address and the tips shown in
 * turn.
 */
public class GameDescriptionModel {

    @SerializedName("label")
    private String label;

    @SerializedName("icon")
    private String icon;

    @SerializedName("loadings")
    private List<String> loadings;

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getLoadings() {
        return loadings;
    }
}
