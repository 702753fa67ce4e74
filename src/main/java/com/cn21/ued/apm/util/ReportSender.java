/*
 * Posts one URL-encoded form to a report URL and returns the server's reply text; on any failure
 * it logs the error and returns null.
 */
package com.cn21.ued.apm.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportSender {
    private static final String logTag = ReportSender.class.getName();

    /**
     * 以表单POST上报数据.
     *
     * @param data 已经过CryptoUtil.encode的数据，原样放入表单
     *
     * @return 服务端的应答，请求失败时返回null
     */
    public static String send(String url, long timestamp, String data, String productId, int platform, int version, String publicKey, String id) {
        HttpURLConnection conn = null;
        try {
            // Only data is inserted as given. The three text fields are encoded here, and null or
            // blank ones become empty; for example, a null productId sends "productId=".
            String form = "timestamp=" + timestamp
                    + "&data=" + data
                    + "&productId=" + URLEncoder.encode(StringUtil.orDefault(productId, ""), "UTF-8")
                    + "&platform=" + platform
                    + "&version=" + version
                    + "&publicKey=" + URLEncoder.encode(StringUtil.orDefault(publicKey, ""), "UTF-8")
                    + "&id=" + URLEncoder.encode(StringUtil.orDefault(id, ""), "UTF-8");
            byte[] body = form.getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading each give up after 10 seconds, so a stalled server yields
            // null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The Content-Length is the byte count from above, not the string length, and the two
            // differ for non-ASCII text.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Reading the reply waits for the response. A status of 400 or more throws here, so
            // such replies also return null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                reply.write(buf, 0, n);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Logger.e(logTag, "上报失败：" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
