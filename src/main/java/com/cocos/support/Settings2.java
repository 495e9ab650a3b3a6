package com.cocos.support;

/**
 * Marks a runtime settings holder, such as DefaultSettings.
 */
public interface Settings2 {
}
