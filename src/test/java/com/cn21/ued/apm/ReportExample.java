/*
 * Runs the SDK once, from registration values through to reports, against a report server reached
 * as an HTTP proxy, printing what each step leaves. It stores product and user rows, moves pages
 * through their states, then for each of the five cache tables saves two rows, reports them and
 * prints the row count before and after. A report the server accepts empties its table and
 * replaces AppConfig.key, as each print shows, so every report depends on the key the previous
 * reply gave.
 */
package com.cn21.ued.apm;

import android.content.Context;
import android.database.Cursor;

import com.cn21.ued.apm.config.AppConfig;
import com.cn21.ued.apm.model.UserInfo;
import com.cn21.ued.apm.util.CacheReporter;
import com.cn21.ued.apm.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The library from end to end against stubs/ReportServer.java, hosted by Robolectric (see README):
 * mvn -q test -Dtest=ReportExample -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {
    private Context context;

    @Test
    public void run() {
        context = RuntimeEnvironment.getApplication();

        // what the SDK's registration hands over; the report server was started with the same values
        AppConfig.token = "example-token";
        // CipherUtil hashes this text into the AES key, so it must equal the server's starting
        // key; otherwise the first report is refused and its rows stay.
        AppConfig.key = "example-key";
        // Every report form carries the stored product id and public key, so this must run before
        // any report.
        CacheReporter.saveProductInfo(context, "example-product", "example-public-key");
        System.out.println("product " + CacheReporter.getProductId(context) + ", key " + AppConfig.key);

        UserInfo user = new UserInfo();
        user.setCreateTime("2026-12-16 10:00:00");
        user.setImei("860000000000001");
        user.setMac("02:00:00:00:00:01");
        user.setApmid("apm-0001");
        CacheReporter.saveUser(context, user);
        // loadUser copies the stored row into AppConfig's static fields, which the next line
        // prints.
        CacheReporter.loadUser(context);
        System.out.println("user loaded: mac " + AppConfig.mac + ", apmid " + AppConfig.apmid);

        CacheReporter.savePageInfo(context, "MainActivity", "1");
        CacheReporter.savePageInfo(context, "DetailActivity", "1");
        System.out.println("pages open: " + CacheReporter.hasPendingPage(context));
        // Afterwards no page counts as pending, yet getPendingPageMark still returns a page mark.
        CacheReporter.resetPageStatus(context);
        System.out.println("pages open after reset: " + CacheReporter.hasPendingPage(context)
                + ", first waiting page: " + CacheReporter.getPendingPageMark(context));
        // deletePage removes only a page at status 2, so the update must come first, and the print
        // then shows false.
        CacheReporter.updatePageStatus(context, "MainActivity", "2");
        CacheReporter.deletePage(context, "MainActivity");
        System.out.println("MainActivity still marked after delete: " + CacheReporter.isPageMarked(context, "MainActivity"));

        report("ub_cache", CacheReporter::saveUbCache, CacheReporter::reportUbCache,
                "{\"page\":\"MainActivity\",\"action\":\"click\"}", "{\"page\":\"DetailActivity\",\"action\":\"scroll\"}");
        report("http_cache", CacheReporter::saveHttpCache, CacheReporter::reportHttpCache,
                "GET https://example.org/a 200 120ms", "POST https://example.org/b 500 900ms");
        report("ue_cache", CacheReporter::saveUeCache, CacheReporter::reportUeCache,
                "login", "logout");
        report("customevent_cache", CacheReporter::saveCustomEventCache, CacheReporter::reportCustomEventCache,
                "share:weibo", "share:wechat");
        report("exception_cache", CacheReporter::saveExceptionCache, CacheReporter::reportExceptionCache,
                "java.lang.NullPointerException at MainActivity", "java.lang.IllegalStateException at DetailActivity");
    }

    /**
     * Both items go out in the one report call. An accepted report leaves 0 rows, while a refused
     * or failed one keeps them both.
     */
    private void report(String table, BiConsumer<Context, String> save, Consumer<Context> report, String... items) {
        for (String item : items) {
            save.accept(context, item);
        }
        System.out.print(table + ": " + rows(table) + " rows saved");
        report.accept(context);
        System.out.println(", " + rows(table) + " left after the report; key now " + AppConfig.key);
    }

    private int rows(String table) {
        Cursor cursor = DbHelper.getHelper(context).getReadableDatabase().rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
