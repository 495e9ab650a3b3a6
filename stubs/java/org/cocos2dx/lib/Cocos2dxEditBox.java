/*
 * Stand-in for the Cocos2d-x engine's edit box (org.cocos2dx.lib.Cocos2dxEditBox): a(text) sets
 * the text the game's input box shows. The stand-in shows no input box and keeps the text.
 */
package org.cocos2dx.lib;

public class Cocos2dxEditBox {

    private static String text;

    public static void a(String newText) {
        text = newText;
    }
}
