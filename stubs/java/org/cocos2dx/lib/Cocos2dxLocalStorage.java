/*
 * Stand-in for the Cocos2d-x engine's local storage (org.cocos2dx.lib.Cocos2dxLocalStorage):
 * keeps the database path the engine's storage opens.
 */
package org.cocos2dx.lib;

public class Cocos2dxLocalStorage {

    private static String databaseName;

    public static void setDatabaseName(String name) {
        databaseName = name;
    }
}
