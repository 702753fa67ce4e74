/*
 * URL-encodes text as UTF-8, with spaces becoming plus signs, for a form body.
 */
package com.cn21.ued.apm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CryptoUtil {

    /**
     * 编码后可直接放入表单请求体.
     */
    public static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
