/*
 * Holds package-visible defaults: enabled true, level 2.
 */
package com.cocos.support;

public final class DefaultSettings implements Settings2 {

    boolean enabled = true;
    int level = 2;
}
