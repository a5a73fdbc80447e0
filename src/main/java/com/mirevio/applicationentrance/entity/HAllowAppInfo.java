/*
 * Plain bean for one entry of the allowed-app JSON list: a package name and its status string,
 * which fastjson fills by property name.
 */
package com.mirevio.applicationentrance.entity;

/**
 * 管理应用下发的允许显示的应用
 */
public class HAllowAppInfo {
    private String packageName;
    /*"1"为显示*/
    private String status;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
