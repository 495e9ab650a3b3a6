package com.norvarel.framework.core.utils;

public class StringUtils {

    /**
     * Joins the items' string forms with the separator, e.g. join(",", [1, 2]) gives "1,2".
     */
    public static String join(String separator, Object[] items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
