/*
 * Folds a value's hash into a running hash with int overflow: start 1, hash 5 gives 42; null
 * counts as 0.
 */
package com.cocos.support;

public final class HashUtil {

    public static int hashCombine(int start, Object value) {
        return start * 37 + (value != null ? value.hashCode() : 0);
    }
}
