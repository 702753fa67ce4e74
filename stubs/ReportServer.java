/*
 * Stand-in for the SDK's report server (http://report.example/api/appReportRest/...), which can't be
 * had here. JDK only; start it with
 *
 *     java stubs/ReportServer.java PORT PRODUCT_ID PUBLIC_KEY KEY
 *
 * It listens on 127.0.0.1:PORT; clients reach it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so their URLs stay as they are. It takes ReportSender's form on the five
 * upload paths: a product id or public key other than those it was started with gets {"code":-1}.
 * Otherwise it decrypts the data with its current key (as CipherUtil encrypted it), prints each record,
 * and answers {"code":0,"key":"<fresh key>"}, the key for the next upload; data that does not decrypt
 * gets {"code":1} and nothing is kept.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {
    private static final String[] KINDS = {"userBehavior", "httpRecord", "userEvent", "customEvent", "errorReport"};
    private static final SecureRandom random = new SecureRandom();
    private static String productId;
    private static String publicKey;
    private static String key;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/ReportServer.java PORT PRODUCT_ID PUBLIC_KEY KEY");
            System.exit(2);
        }
        productId = args[1];
        publicKey = args[2];
        key = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        for (String kind : KINDS) {
            server.createContext("/api/appReportRest/" + kind, exchange -> handle(kind, exchange));
        }
        server.start();
        System.out.println("report server on 127.0.0.1:" + args[0] + ", product " + productId);
    }

    private static synchronized void handle(String kind, HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reply;
        if (!productId.equals(form.get("productId")) || !publicKey.equals(form.get("publicKey"))) {
            System.out.println("[" + kind + "] unknown product " + form.get("productId") + ": not registered");
            reply = "{\"code\":-1}";
        } else {
            String text = decrypt(form.get("data"));
            if (text == null) {
                System.out.println("[" + kind + "] data does not decrypt with the current key");
                reply = "{\"code\":1}";
            } else {
                for (String record : text.split("\n")) {
                    System.out.println("[" + kind + "] " + record);
                }
                byte[] fresh = new byte[8];
                random.nextBytes(fresh);
                key = HexFormat.of().formatHex(fresh);
                reply = "{\"code\":0,\"key\":\"" + key + "\"}";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Undoes CipherUtil.encrypt with the current key; null when that fails. */
    private static String decrypt(String data) {
        try {
            byte[] raw = Base64.getDecoder().decode(data);
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(raw, 0, 16));
            return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
