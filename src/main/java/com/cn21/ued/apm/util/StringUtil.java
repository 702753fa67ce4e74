/*
 * Null and blank tests: isEmpty counts whitespace as content, while isNullOrEmpty does not.
 */
package com.cn21.ued.apm.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 为null、空串或只有空白时返回true.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 为空时返回fallback.
     */
    public static String orDefault(String str, String fallback) {
        // A whitespace-only string also falls back; for example, orDefault(" ", "x") returns "x".
        return isNullOrEmpty(str) ? fallback : str;
    }
}
