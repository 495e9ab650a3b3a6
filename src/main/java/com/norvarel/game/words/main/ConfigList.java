/*
 * Gson-mapped holder for the JSON "config" array as untyped objects.
 */
package com.norvarel.game.words.main;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigList {

    @SerializedName("config")
    public List<Object> configs;
}
