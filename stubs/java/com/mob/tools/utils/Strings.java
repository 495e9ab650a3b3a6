// Stand-in for MobTools' Strings, the SDK's table of hidden strings, not served by any registry.
// It holds no table and decodes nothing: every lookup finds no string.
package com.mob.tools.utils;

public class Strings {

    public static String getString(int id) {
        return null;
    }
}
