/*
 * Static helpers over PackageManager that list every installed package name, select allowed
 * launchable applications, and test whether a package is installed. The selection first builds a
 * set of package names that have a launcher activity and appear in the allow list with status 1.
 * It then keeps the ApplicationInfo entries from the installed list whose names are in that set.
 */
package com.mirevio.applicationentrance.utils;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.mirevio.applicationentrance.entity.HAllowAppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HAppPackageUtils {
    private static final String TAG = HAppPackageUtils.class.getName();

    /**
     * 获取packageManager中所有应用程序(安装的+系统的)的包名
     */
    public static List<String> allPackage(PackageManager packageManager) {
        List<String> allPackageList = new ArrayList<String>();
        // Flag 0 requests no extra details; the list still includes system packages and packages
        // with no launcher activity.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            allPackageList.add(packageInfos.get(i).packageName);
        }
        return allPackageList;
    }

    /**
     * 查询应用信息
     */
    public static List<ApplicationInfo> queryAppInfo(PackageManager packageManager, List<HAllowAppInfo> allowAppInfoList) {
        // 获取包含所有应用的信息
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        // 定义一个自己需要的对象集合
        List<ApplicationInfo> allowApplications = new ArrayList<ApplicationInfo>();
        // 指定一个过滤条件 MAIN 应用程序的入口 ACTION LAUNCHER 桌面启动器的入口
        final Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that declare MAIN with the LAUNCHER category come back, so an allowed
        // package without a launcher entry never reaches the result.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(main, 0);

        // A set is used because one package can own several launcher activities. For example,
        // allow list [a:"1", b:"0"] with launchers for a, a, b and c gives {a}.
        Set<String> packageSet = new HashSet<String>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            for (HAllowAppInfo appInfo : allowAppInfoList) {
                if (appInfo.getPackageName().equals(resolveInfo.activityInfo.packageName)
                        && 1 == Integer.parseInt(appInfo.getStatus())) {
                    packageSet.add(resolveInfo.activityInfo.packageName);
                    Log.v(TAG, "+++++++++" + resolveInfo.activityInfo.packageName);
                }
            }
        }
        // The result follows the order of the installed-applications list, not the order of the
        // allow list.
        for (ApplicationInfo info : applicationInfos) {
            if (packageSet.contains(info.packageName)) {
                allowApplications.add(info);
            }
        }
        Log.v(TAG, "+++++++++" + allowApplications.size());
        return allowApplications;
    }

    /**
     * 查看某包名的应用是否已安装
     */
    public static boolean checkAppInstalled(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo = null;
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        try {
            // An unknown package throws NameNotFoundException; the catch leaves packageInfo null,
            // so the method returns false.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }
}
