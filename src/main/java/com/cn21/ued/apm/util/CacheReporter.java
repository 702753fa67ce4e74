/*
 * Caches monitoring records in local SQLite tables and later uploads them in batches. Save methods
 * add one row per record to a cache table for each kind (user behaviour, HTTP, user event, custom
 * event, exception), each row stamped with SQLite's current time. Report methods read up to twenty
 * rows, join them and encrypt them with AppConfig.key, then send them with the product id and
 * public key read from product_info. They delete as many rows as were read only after the server
 * answers code 0, and each such reply replaces AppConfig.key, so the key used for a batch is
 * whichever one the last successful report returned. Page rows in page_info carry a status that
 * callers move between 0, 1 and 2, and the user and product tables hold the identity that loadUser
 * and the product getters read back.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ued.apm.config.AppConfig;
import com.cn21.ued.apm.model.UserInfo;

import org.json.JSONObject;

/**
 * Every member is static and takes a Context only to reach the shared DbHelper. State shared
 * between calls lives in the database and in AppConfig's static fields, and every statement error
 * is swallowed, so failures show up only as a save that did nothing or a false, empty or null
 * result.
 */
public class CacheReporter {
    /**
     * Tag passed to Logger for every message this class writes: the fully qualified class name.
     */
    private static final String logTag = CacheReporter.class.getName();

    /**
     * 保存用户在数据库的缓存;
     *
     * @param userinfo 用户信息
     *
     * @param context  context
     */
    public static void saveUser(Context context, UserInfo userinfo) {
        Cursor cursor = null;
        // A user is stored only when both mac and apmid are present. Otherwise the table is left
        // as it is, so a later call with complete data can still fill it.
        if (null == userinfo || StringUtil.isEmpty(userinfo.getMac()) || StringUtil.isEmpty(userinfo.getApmid())) {
            return;
        }
        // Opening the database sits outside the try, here and in every other method, so an error
        // while opening reaches the caller, unlike errors in the statements themselves.
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getWritableDatabase();
        try {
            cursor = database.rawQuery("select * from user", null);
            // The insert happens only when the user table has no rows, so the first stored user is
            // kept and later calls never replace it. Example: saving user A and then user B leaves
            // only A, which loadUser reads back.
            if (cursor.getCount() == 0 &&
                    null != userinfo &&
                    !StringUtil.isEmpty(userinfo.getMac()) &&
                    !StringUtil.isEmpty(userinfo.getApmid())) {
                // The values are bound by position with no column list, so they must follow the
                // table's column order: createTime, imei, mac, apmid.
                database.execSQL("insert into user values(?,?,?,?)",
                        new String[]{userinfo.getCreateTime(), userinfo.getImei(), userinfo.getMac(), userinfo.getApmid()});
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 保存用户行为至数据库缓存;
     *
     * @param context 上下文
     */
    public static void saveUbCache(Context context, String data) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        try {
            // The first column is filled by SQLite's datetime('now') and the second holds data
            // unchanged; reportUbCache later reads that second column as index 1. A failed insert
            // is dropped silently and the record is lost.
            database.execSQL("insert into ub_cache values(datetime('now'),?)", new String[]{data});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 保存http数据至数据库缓存;
     *
     * @param context 上下文
     */
    public static void saveHttpCache(Context context, String data) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        try {
            // The layout is the same as the behaviour cache. Unlike the other savers, a failed
            // insert is logged, but only as a fixed message without the data.
            database.execSQL("insert into http_cache values(datetime('now'),?)", new String[]{data});
        } catch (Exception e) {
            Logger.e(logTag, "插入http数据库出错");
        }
    }


    /**
     * 保存页面数据用于页面分析
     *
     * @param context  上下文
     *
     * @param pageName 页面名
     *
     * @param status   页面状态
     */

    public static void savePageInfo(Context context, String pageName, String status) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();

        try {
            // Only pageMark and status are set, so any other page_info columns take their
            // defaults. Nothing here checks isPageMarked, so repeated calls with the same name add
            // more rows.
            database.execSQL("insert into page_info(pageMark,status) values(?,?)", new String[]{pageName, status});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 将所有状态为1的页面状态置为0.
     *
     * @param context 上下文
     */
    public static void resetPageStatus(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        try {
            // Moves every page in status 1 back to 0. After this, hasPendingPage returns false and
            // getPendingPageMark can return those pages.
            database.execSQL("update page_info set status = 0 where status = 1");
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 保存用户事件数据
     *
     * @param context 上下文
     *
     * @param data    事件数据
     */

    public static void saveUeCache(Context context, String data) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getWritableDatabase();
        try {
            // The column layout matches the other caches, time first and data second, which
            // reportUeCache reads back as index 1.
            database.execSQL("insert into ue_cache values(datetime('now'),?)", new String[]{data});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 更新页面状态
     *
     * @param context  上下文
     *
     * @param pageName 页面名
     *
     * @param status   页面状态值
     */
    public static void updatePageStatus(Context context, String pageName, String status) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        try {
            // Changes the status of every row with this pageMark, so duplicate rows move together.
            // A name with no row changes nothing and raises no error.
            database.execSQL("update page_info set status = ?  where pageMark = ?", new String[]{status, pageName});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 存储App异常数据
     *
     * @param context 上下文
     *
     * @param data    异常数据
     */
    public static void saveExceptionCache(Context context, String data) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getWritableDatabase();
        try {
            // Exception records use the same time-then-data layout, and reportExceptionCache
            // uploads them.
            database.execSQL("insert into exception_cache values(datetime('now'),?)", new String[]{data});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 保存产品ID和产品公钥.
     *
     * @param context   上下文
     *
     * @param productid 产品id
     *
     * @param key       产品的公钥
     */
    public static void saveProductInfo(Context context, String productid, String key) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();

        try {
            // Each call adds another product row. getProductId and getPublicKey read only the
            // first row the table returns, so a pair saved later does not take effect while an
            // earlier row exists.
            database.execSQL("insert into product_info(productId,publicKey) values(?,?)", new String[]{productid, key});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 是否有状态为1的页面
     *
     * @param context 上下文
     *
     * @return 是否存在
     */
    public static boolean hasPendingPage(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // Any single page in status 1 is enough to return true.
            cursor = database.rawQuery("select * from page_info where status = 1", null);

            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reached only when the query or count throws, so an error reads the same as having no
        // pending page.
        return false;
    }

    /**
     * 获取状态为0的页面
     *
     * @param context 上下文
     *
     * @return 页面名
     */
    public static String getPendingPageMark(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;
        String pageMark = "";

        try {
            // With no order by, the page taken is the first status-0 row in the table's default
            // scan order.
            cursor = database.rawQuery("select * from page_info where status = 0", null);

            int count = cursor.getCount();

            if (count > 0) {
                cursor.moveToFirst();

                // If the column is missing, the index is -1 and getString throws; the catch below
                // then leaves the empty string in place.
                pageMark = cursor.getString(cursor.getColumnIndex("pageMark"));
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // An empty string means no status-0 page or a failed read; callers cannot tell the two
        // apart.
        return pageMark;
    }

    /**
     * 保存自定义事件
     *
     * @param context 上下文
     * @param data    事件数据
     */
    public static void saveCustomEventCache(Context context, String data) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getWritableDatabase();
        try {
            database.execSQL("insert into customevent_cache values(datetime('now'),?)", new String[]{data});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 上报用户行为缓存数据，成功后删除已上报的记录
     *
     * @param context 上下文
     */
    public static void reportUbCache(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // A batch is at most twenty rows in the table's default scan order, and any further
            // rows wait for later calls.
            cursor = database.rawQuery("select * from ub_cache limit 20", null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                Logger.e(logTag, "UB 数据库有数据，共" + cursor.getCount() + "条");

                // Without a token nothing is sent and the rows stay cached. After a code -1 reply
                // below clears the token, later calls stop here until the token is set again.
                if (StringUtil.isNullOrEmpty(AppConfig.token)) {
                    return;
                }

                StringBuilder rowsBuilder = new StringBuilder();

                // Runs at least once, because the check above ensured a current row. Column 1 is
                // the data column that saveUbCache wrote after the time column.
                do {
                    rowsBuilder.append(cursor.getString(1))
                               .append("\n");
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());

                // Removes only the trailing newline. Example: rows "a" and "b" build "a\nb\n",
                // giving "a\nb". The builder is never empty here, because each pass appends a
                // newline (a null column appends the text "null"), so length minus one is never
                // negative.
                String raw = rowsBuilder.toString()
                                        .substring(0, rowsBuilder.toString()
                                                                 .length() - 1);

                // Encrypts with the key currently in AppConfig, which the last successful report
                // of any cache kind set, and then encodes the result for sending.
                String enc = CipherUtil.encrypt(raw, AppConfig.key);

                String encoded = CryptoUtil.encode(enc);

                long ts = System.currentTimeMillis();

                // Passes the product id and public key read from product_info, two fixed numbers
                // unchanged, and the behaviour id from AppConfig. A null or empty reply returns
                // below and keeps the rows.
                String data = ReportSender.send("http://report.example/api/appReportRest/userBehavior", ts, encoded, getProductId(context), 2, 1, getPublicKey(context), AppConfig.ubId);

                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject reply = new JSONObject(data);

                    int code = reply.getInt("code");

                    // Code -1 marks the app for registration and clears the token while keeping
                    // the rows for a later attempt. Any code other than -1 or 0 also returns
                    // without deleting.
                    if (code == -1) {
                        AppConfig.needRegister = true;

                        AppConfig.token = "";

                        return;
                    } else if (code == 0) {
                        // The new key replaces the old one before any rows are deleted. A reply
                        // without a "key" field makes getString throw, so the rows stay and the
                        // key is unchanged.
                        AppConfig.key = StringUtil.orDefault(reply.getString("key"), "");
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // Deletes one row per pass, running as many passes as rows were read, since the
                // cursor's count stays valid after iteration. Each pass removes the first row in
                // the same default order the batch select used. If an error stops the loop
                // partway, the remaining rows stay and go out again in a later batch.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Logger.e(logTag, "删除 UB数据库数据，共" + cursor.getCount() + "条数据，这是第" + i + "条数据；");
                    database.execSQL("delete from ub_cache where rowid in (select rowid from ub_cache limit 1)");
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 删除已经存储的页面
     *
     * @param context  上下文
     *
     * @param pageName 页面名称
     */

    public static void deletePage(Context context, String pageName) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();

        try {
            // Only rows in status 2 are removed, so a page with this name still in status 0 or 1
            // is kept.
            database.execSQL("delete from page_info where pageMark = ? and status = 2", new String[]{pageName});
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 上报http缓存数据，成功后删除已上报的记录
     *
     * @param context 上下文
     */
    public static void reportHttpCache(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // Follows the same batch flow as reportUbCache, against http_cache and using the HTTP
            // id.
            cursor = database.rawQuery("select * from http_cache limit 20", null);
            cursor.moveToFirst();

            // Logged even when the table is empty, so every call leaves a count line.
            Logger.e(logTag, "共有数据：" + cursor.getCount() + "条");

            if (!cursor.isAfterLast()) {
                Logger.e(logTag, "httpReport 数据库有数据，共" + cursor.getCount() + "条");

                // The same token gate as the behaviour report: no token means nothing is sent and
                // the rows stay.
                if (StringUtil.isNullOrEmpty(AppConfig.token)) {
                    return;
                }

                StringBuilder rowsBuilder = new StringBuilder();

                do {
                    rowsBuilder.append(cursor.getString(1))
                               .append("\n");
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());

                String raw = rowsBuilder.toString()
                                        .substring(0, rowsBuilder.toString()
                                                                 .length() - 1);

                String enc = CipherUtil.encrypt(raw, AppConfig.key);

                String encoded = CryptoUtil.encode(enc);

                long ts = System.currentTimeMillis();

                String data = ReportSender.send("http://report.example/api/appReportRest/httpRecord", ts, encoded, getProductId(context), 2, 1, getPublicKey(context), AppConfig.httpId);

                // the reply carries the encryption key, so only its length is logged
                Logger.e(logTag, "httpReport rep length :" + (data == null ? 0 : data.length()));

                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject reply = new JSONObject(data);

                    int code = reply.getInt("code");

                    if (code == -1) {
                        // Code -1 is handled as in the behaviour report: the app is marked for
                        // registration, the token is cleared and the rows are kept.
                        AppConfig.needRegister = true;

                        AppConfig.token = "";

                        return;
                    } else if (code == 0) {
                        AppConfig.key = StringUtil.orDefault(reply.getString("key"), "");
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // One row is deleted per pass, as in the behaviour report, and only after a code 0
                // reply.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Logger.e(logTag, "删除 UHttpReport数据库数据，共" + cursor.getCount() + "条数据，这是第" + i + "条数据；");
                    database.execSQL("delete from http_cache where rowid in (select rowid from http_cache limit 1)");
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 是否已经标记过该页面在数据库中.
     *
     * @param context  上下文
     *
     * @param pageName 页面名
     *
     * @return 是否已标记
     */
    public static boolean isPageMarked(Context context, String pageName) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();

        Cursor cursor = null;

        try {
            // Matches pages in any status, so a pending page or one in status 2 still counts as
            // marked. The name is bound as an argument rather than pasted into the SQL text.
            cursor = database.rawQuery("select * from page_info where pageMark = ?", new String[]{pageName});
            int count = cursor.getCount();

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * 上报用户事件缓存数据，之后删除已上报的记录
     *
     * @param context 上下文
     */
    public static void reportUeCache(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // There is no token check here, unlike the behaviour and HTTP reports, so the batch is
            // sent even while AppConfig.token is empty.
            cursor = database.rawQuery("select * from ue_cache limit 20", null);

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                StringBuilder rowsBuilder = new StringBuilder();

                do {
                    rowsBuilder.append(cursor.getString(1))
                               .append("\n");
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());

                String raw = rowsBuilder.toString()
                                        .substring(0, rowsBuilder.toString()
                                                                 .length() - 1);

                String enc = CipherUtil.encrypt(raw, AppConfig.key);

                String encoded = CryptoUtil.encode(enc);

                long ts = System.currentTimeMillis();

                String data = ReportSender.send("http://report.example/api/appReportRest/userEvent", ts, encoded, getProductId(context), 2, 1, getPublicKey(context), AppConfig.ueId);

                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject reply = new JSONObject(data);

                    int code = reply.getInt("code");

                    // Only code 0 deletes the rows. Code -1 gets no special handling here, so the
                    // registration flag and the token are left unchanged.
                    if (code == 0) {
                        AppConfig.key = StringUtil.orDefault(reply.getString("key"), "");
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // Removes the sent batch one row per pass, in the same default order the select
                // used.
                for (int i = 0; i < cursor.getCount(); i++) {
                    database.execSQL("delete from ue_cache where rowid in (select rowid from ue_cache limit 1)");
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 上报自定义事件缓存数据，之后删除已上报的记录
     *
     * @param context 上下文
     */
    public static void reportCustomEventCache(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // Custom events follow the same flow as reportUeCache: no token check, and only code 0
            // leads to deletion.
            cursor = database.rawQuery("select * from customevent_cache limit 20", null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                StringBuilder rowsBuilder = new StringBuilder();

                do {
                    rowsBuilder.append(cursor.getString(1))
                               .append("\n");
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());

                String raw = rowsBuilder.toString()
                                        .substring(0,
                                                rowsBuilder.toString()
                                                           .length() - 1);

                String enc = CipherUtil.encrypt(raw, AppConfig.key);

                String encoded = CryptoUtil.encode(enc);

                long ts = System.currentTimeMillis();

                String data = ReportSender.send("http://report.example/api/appReportRest/customEvent", ts, encoded, getProductId(context), 2, 1, getPublicKey(context), AppConfig.customEventId);

                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject reply = new JSONObject(data);

                    int code = reply.getInt("code");

                    // A successful reply also replaces the shared key used by the other report
                    // methods.
                    if (code == 0) {
                        AppConfig.key = StringUtil.orDefault(reply.getString("key"), "");
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                for (int i = 0; i < cursor.getCount(); i++) {
                    database.execSQL("delete from customevent_cache where rowid in (select rowid from customevent_cache limit 1)");
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 上报异常缓存数据，之后删除已上报的记录
     *
     * @param context 上下文
     */
    public static void reportExceptionCache(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;

        try {
            // Exceptions use the same flow: at most twenty rows, no token check, and deletion only
            // after code 0.
            cursor = database.rawQuery("select * from exception_cache limit 20", null);
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                StringBuilder rowsBuilder = new StringBuilder();

                do {
                    rowsBuilder.append(cursor.getString(1))
                               .append("\n");
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());

                String raw = rowsBuilder.toString()
                                        .substring(0,
                                                rowsBuilder.toString()
                                                           .length() - 1);

                String enc = CipherUtil.encrypt(raw, AppConfig.key);

                String encoded = CryptoUtil.encode(enc);

                long ts = System.currentTimeMillis();

                String data = ReportSender.send("http://report.example/api/appReportRest/errorReport", ts, encoded, getProductId(context), 2, 1, getPublicKey(context), AppConfig.errorId);

                if (!StringUtil.isNullOrEmpty(data)) {
                    JSONObject reply = new JSONObject(data);

                    int code = reply.getInt("code");

                    if (code == 0) {
                        AppConfig.key = StringUtil.orDefault(reply.getString("key"), "");
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // One row is deleted per pass, as many passes as rows were read.
                for (int i = 0; i < cursor.getCount(); i++) {
                    database.execSQL("delete from exception_cache where rowid in (select rowid from exception_cache limit 1)");
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 读取最新的用户信息，并同步到全局配置
     *
     * @param context 上下文
     *
     * @return 用户信息，没有时返回null
     */
    public static UserInfo loadUser(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();

        Cursor cursor = null;

        try {
            // Takes the row with the greatest createTime as SQLite compares the stored values.
            // Because saveUser inserts only into an empty table, this is normally the only row.
            cursor = database.rawQuery("select * from user t order by t.createTime desc limit 1", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String imei = cursor.getString(cursor.getColumnIndex("imei"));

                String mac = cursor.getString(cursor.getColumnIndex("mac"));

                String apmid = cursor.getString(cursor.getColumnIndex("apmid"));

                String createTime = cursor.getString(cursor.getColumnIndex("createTime"));

                UserInfo userinfo = new UserInfo();

                userinfo.setApmid(apmid);

                userinfo.setCreateTime(createTime);

                userinfo.setImei(imei);

                userinfo.setMac(mac);

                // Overwrites AppConfig's identity fields from the stored row every time a user is
                // found. With no row, those fields keep their old values.
                AppConfig.imei = imei;

                AppConfig.mac = mac;

                AppConfig.apmid = apmid;

                AppConfig.createTime = createTime;

                return userinfo;
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Returns null when no user row exists or the read fails.
        return null;
    }

    /**
     * Returns true only when the first product_info row yields both a non-empty id and a non-empty
     * public key. It runs two separate queries against that same first row.
     */
    public static boolean hasProductInfo(Context context) {
        String productId = getProductId(context);
        String key = getPublicKey(context);

        return !StringUtil.isNullOrEmpty(productId) && !StringUtil.isNullOrEmpty(key);
    }

    public static String getProductId(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;
        String productId = null;

        try {
            // Reads only the first row in default scan order. The report methods pass this value
            // straight to ReportSender, and it is null when the table is empty or the read fails.
            cursor = database.rawQuery("select * from product_info limit 1", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                productId = cursor.getString(cursor.getColumnIndex("productId"));
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return productId;
    }

    public static String getPublicKey(Context context) {
        SQLiteDatabase database = DbHelper.getHelper(context)
                                          .getReadableDatabase();
        Cursor cursor = null;
        String key = null;

        try {
            // Reads the same first product row as getProductId, so both values come from one
            // stored pair. It returns null when the table is empty or the read fails.
            cursor = database.rawQuery("select * from product_info limit 1", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                key = cursor.getString(cursor.getColumnIndex("publicKey"));
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return key;
    }
}
