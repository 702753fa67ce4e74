/*
 * Keeps one lazily built SQLite helper over apm_cache.db for the whole SDK, and creates all of its
 * tables once, when the database is first created.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 缓存数据库，整个SDK共用一个实例.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "apm_cache.db";
    private static final int DB_VERSION = 1;
    private static DbHelper helper;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that racing first calls build only one helper. The application context is
     * kept, so a passed Activity is not held, and later calls ignore their argument.
     */
    public static synchronized DbHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table user(createTime text, imei text, mac text, apmid text)");
        // The five cache tables share one layout: an insert time and a data text.
        for (String table : new String[]{"ub_cache", "http_cache", "ue_cache", "customevent_cache", "exception_cache"}) {
            db.execSQL("create table " + table + "(insertTime text, insertData text)");
        }
        db.execSQL("create table page_info(pageMark text, status integer)");
        db.execSQL("create table product_info(productId text, publicKey text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
