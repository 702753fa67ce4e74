/*
 * Carries one user's creation time, imei, mac and apmid as plain fields with unchecked getters and
 * setters. CacheReporterTest expects a user with an empty mac never to be stored.
 */
package com.cn21.ued.apm.model;

/**
 * 用户信息.
 */
public class UserInfo {
    private String createTime;
    private String imei;
    private String mac;
    private String apmid;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getApmid() {
        return apmid;
    }

    public void setApmid(String apmid) {
        this.apmid = apmid;
    }
}
