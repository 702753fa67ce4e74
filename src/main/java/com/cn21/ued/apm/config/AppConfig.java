/*
 * Holds process-wide static settings written when the SDK registers; every caller shares one copy,
 * and the fields start as null, or as false for needRegister.
 */
package com.cn21.ued.apm.config;

/**
 * 全局配置，由SDK注册时写入.
 */
public class AppConfig {
    public static String token;
    public static String key;
    public static String ubId;
    public static String httpId;
    public static String ueId;
    public static String customEventId;
    public static String errorId;
    public static String imei;
    public static String mac;
    public static String apmid;
    public static String createTime;
    public static boolean needRegister;
}
