/*
 * Stand-in for an obfuscated Cocos2d-x engine class (org.cocos2dx.lib.k): a() is told that the
 * soft keyboard has closed. The stand-in has no input box to give the screen back to.
 */
package org.cocos2dx.lib;

public class k {

    public static void a() {
    }
}
