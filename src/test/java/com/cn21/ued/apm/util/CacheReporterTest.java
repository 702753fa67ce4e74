/*
 * Tests CacheReporter against an in-process HTTP server that records every request path and
 * decoded form and answers with a reply the test can set. Each test starts with empty tables,
 * token and first-key set, needRegister false and product info saved. The JVM proxy properties
 * route the SDK's http requests to that server whatever host its URLs name. Report tests decrypt
 * the data field as CipherUtil encrypted it, then check what the server got, which rows remain and
 * whether AppConfig.key was replaced from the reply.
 */
package com.cn21.ued.apm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ued.apm.config.AppConfig;
import com.cn21.ued.apm.model.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CacheReporterTest {
    /**
     * Every report path is expected to be this prefix plus the kind name, such as API +
     * "httpRecord".
     */
    private static final String API = "/api/appReportRest/";
    /**
     * These are all the tables DbHelper creates. setUp clears them all, and failedReportKeepsRows
     * takes indexes 1 to 5 as the five cache tables.
     */
    private static final String[] TABLES = {"user", "ub_cache", "http_cache", "ue_cache", "customevent_cache",
            "exception_cache", "page_info", "product_info"};

    private Context context;
    private HttpServer server;
    /**
     * The server handler fills paths and forms in parallel, in request order, so index 0 of each
     * is the first report.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<Map<String, String>> forms = new ArrayList<>();
    /**
     * The default reply is code 0 with a new key, which the SDK is expected to store in
     * AppConfig.key. Tests switch to {"code":-1} or {"code":1} to take the other branches.
     */
    private String reply = "{\"code\":0,\"key\":\"next-key\"}";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The helper is shared, so rows left by an earlier test are deleted first and every count
        // starts at zero.
        SQLiteDatabase db = DbHelper.getHelper(context).getWritableDatabase();
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
        AppConfig.token = "token";
        AppConfig.key = "first-key";
        // AppConfig is static and unregisteredReplyClearsTokenAndKeepsRows sets this flag, so it
        // is reset here.
        AppConfig.needRegister = false;
        // Every report form is expected to carry these two values, as checkReport asserts.
        CacheReporter.saveProductInfo(context, "product", "public");

        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" catches every path, so even a request to an unexpected path is
        // recorded and fails the path assertions.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            Map<String, String> form = new HashMap<>();
            // ReportSender expects data to be URL-encoded already, so decoding each value once
            // gives back the Base64 ciphertext.
            for (String pair : body.toString("UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            paths.add(exchange.getRequestURI().getPath());
            forms.add(form);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The body is the reply field as it is at the time of the request, so a test can
            // change it between reports.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // For http URLs, HttpURLConnection sends through this proxy with the full URL as the
        // request target; getPath still yields just the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps requests made outside this class from being sent to a closed
        // port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private int count(String table) {
        try (Cursor c = DbHelper.getHelper(context).getReadableDatabase().rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Reverses CipherUtil.encrypt: it Base64-decodes, takes the first 16 bytes as the IV and
     * decrypts the rest with the MD5 of the key text.
     */
    private static String decrypt(String data, String key) throws Exception {
        byte[] raw = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(raw, 0, 16));
        return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Only mac varies, so tests can tell two saved users apart and check the empty-mac rule.
     */
    private static UserInfo user(String mac) {
        UserInfo user = new UserInfo();
        user.setCreateTime("2026-01-01 10:00:00");
        user.setImei("imei-1");
        user.setMac(mac);
        user.setApmid("apm-1");
        return user;
    }

    /** Saves two rows, reports them, and checks what the server got and what is left. */
    private void checkReport(BiConsumer<Context, String> save, Consumer<Context> report, String table, String path)
            throws Exception {
        save.accept(context, "row-1");
        save.accept(context, "row-2");
        report.accept(context);

        // Exactly one request to the table's own path is expected; a second request would break
        // this list comparison.
        assertEquals(Arrays.asList(API + path), paths);
        Map<String, String> form = forms.get(0);
        // The data is decrypted with first-key from setUp, because the key in the reply only
        // applies to the next report.
        assertEquals("row-1\nrow-2", decrypt(form.get("data"), "first-key"));
        assertEquals("product", form.get("productId"));
        assertEquals("public", form.get("publicKey"));
        // After a code 0 reply, the sent rows are expected to be deleted and the key taken from
        // the reply.
        assertEquals(0, count(table));
        assertEquals("next-key", AppConfig.key);
    }

    @Test
    public void userIsStoredOnceAndLoadedIntoConfig() {
        // The second save, with a different mac, is expected to be ignored while a user row
        // exists, so loadUser returns mac-1 and the table holds one row.
        CacheReporter.saveUser(context, user("mac-1"));
        CacheReporter.saveUser(context, user("mac-2"));

        UserInfo loaded = CacheReporter.loadUser(context);

        assertEquals("mac-1", loaded.getMac());
        assertEquals(1, count("user"));
        assertEquals("imei-1", AppConfig.imei);
        assertEquals("mac-1", AppConfig.mac);
        assertEquals("apm-1", AppConfig.apmid);
        assertEquals("2026-01-01 10:00:00", AppConfig.createTime);
    }

    @Test
    public void userWithoutMacIsNotStored() {
        // With an empty mac nothing is stored, so loadUser finds no row and returns null.
        CacheReporter.saveUser(context, user(""));

        assertNull(CacheReporter.loadUser(context));
    }

    @Test
    public void productInfoIsSavedAndRead() {
        assertTrue(CacheReporter.hasProductInfo(context));
        assertEquals("product", CacheReporter.getProductId(context));
        assertEquals("public", CacheReporter.getPublicKey(context));

        // Deleting the row directly shows that hasProductInfo reads the table on each call instead
        // of keeping an earlier answer.
        DbHelper.getHelper(context).getWritableDatabase().delete("product_info", null, null);
        assertFalse(CacheReporter.hasProductInfo(context));
    }

    @Test
    public void pageMovesThroughItsStates() {
        CacheReporter.savePageInfo(context, "Main", "1");
        assertTrue(CacheReporter.isPageMarked(context, "Main"));
        assertTrue(CacheReporter.hasPendingPage(context));

        // After the reset nothing counts as pending, yet the page can still be found as the
        // pending mark.
        CacheReporter.resetPageStatus(context);
        assertFalse(CacheReporter.hasPendingPage(context));
        assertEquals("Main", CacheReporter.getPendingPageMark(context));

        CacheReporter.deletePage(context, "Main");
        assertTrue("only status 2 is deleted", CacheReporter.isPageMarked(context, "Main"));

        // At status 2 the page is no longer returned as pending, and deletePage now removes it.
        CacheReporter.updatePageStatus(context, "Main", "2");
        assertEquals("", CacheReporter.getPendingPageMark(context));
        CacheReporter.deletePage(context, "Main");
        assertFalse(CacheReporter.isPageMarked(context, "Main"));
    }

    @Test
    public void userBehaviourIsReported() throws Exception {
        checkReport(CacheReporter::saveUbCache, CacheReporter::reportUbCache, "ub_cache", "userBehavior");
    }

    @Test
    public void httpRecordsAreReported() throws Exception {
        checkReport(CacheReporter::saveHttpCache, CacheReporter::reportHttpCache, "http_cache", "httpRecord");
    }

    @Test
    public void userEventsAreReportedWithoutToken() throws Exception {
        // An empty token still lets userEvent reports through, unlike the ub and http reports in
        // nothingIsSentWithoutToken.
        AppConfig.token = "";
        checkReport(CacheReporter::saveUeCache, CacheReporter::reportUeCache, "ue_cache", "userEvent");
    }

    @Test
    public void customEventsAreReported() throws Exception {
        checkReport(CacheReporter::saveCustomEventCache, CacheReporter::reportCustomEventCache,
                "customevent_cache", "customEvent");
    }

    @Test
    public void exceptionsAreReported() throws Exception {
        checkReport(CacheReporter::saveExceptionCache, CacheReporter::reportExceptionCache,
                "exception_cache", "errorReport");
    }

    @Test
    public void nothingIsSentWithoutToken() {
        // With no token, the ub and http reports send nothing and keep their rows.
        AppConfig.token = "";
        CacheReporter.saveUbCache(context, "ub");
        CacheReporter.saveHttpCache(context, "http");

        CacheReporter.reportUbCache(context);
        CacheReporter.reportHttpCache(context);

        assertTrue(paths.isEmpty());
        assertEquals(1, count("ub_cache"));
        assertEquals(1, count("http_cache"));
    }

    @Test
    public void unregisteredReplyClearsTokenAndKeepsRows() {
        // A code -1 reply is expected to set needRegister, clear the token and keep the rows, for
        // ub and http alike. The token and flag are restored in between so that the http report
        // runs.
        reply = "{\"code\":-1}";
        CacheReporter.saveUbCache(context, "ub");
        CacheReporter.reportUbCache(context);

        assertTrue(AppConfig.needRegister);
        assertEquals("", AppConfig.token);
        assertEquals(1, count("ub_cache"));

        AppConfig.token = "token";
        AppConfig.needRegister = false;
        CacheReporter.saveHttpCache(context, "http");
        CacheReporter.reportHttpCache(context);

        assertTrue(AppConfig.needRegister);
        assertEquals("", AppConfig.token);
        assertEquals(1, count("http_cache"));
    }

    @Test
    public void failedReportKeepsRows() {
        // All five report calls run twice: first against a code 1 reply, then with the server
        // stopped so that the connection fails.
        List<Consumer<Context>> reports = Arrays.asList(CacheReporter::reportUbCache, CacheReporter::reportHttpCache,
                CacheReporter::reportUeCache, CacheReporter::reportCustomEventCache, CacheReporter::reportExceptionCache);
        CacheReporter.saveUbCache(context, "ub");
        CacheReporter.saveHttpCache(context, "http");
        CacheReporter.saveUeCache(context, "ue");
        CacheReporter.saveCustomEventCache(context, "custom");
        CacheReporter.saveExceptionCache(context, "exception");

        reply = "{\"code\":1}";
        reports.forEach(report -> report.accept(context));
        // Five recorded requests show that each report reached the server in the first round.
        assertEquals(5, paths.size());
        // With the server stopped, the proxy port refuses connections, so each send returns null.
        server.stop(0);
        reports.forEach(report -> report.accept(context));

        // Each cache table still holds its one row, and the key was never replaced, since no reply
        // was code 0.
        for (String table : Arrays.copyOfRange(TABLES, 1, 6)) {
            assertEquals(table, 1, count(table));
        }
        assertEquals("first-key", AppConfig.key);
    }

    @Test
    public void atMostTwentyRowsGoInOneReport() throws Exception {
        // 21 rows against a limit of 20 per report: one report is expected to send 20 records and
        // leave one row behind.
        for (int i = 1; i <= 21; i++) {
            CacheReporter.saveExceptionCache(context, "e" + i);
        }

        CacheReporter.reportExceptionCache(context);

        assertEquals(20, decrypt(forms.get(0).get("data"), "first-key").split("\n").length);
        assertEquals(1, count("exception_cache"));
    }
}
