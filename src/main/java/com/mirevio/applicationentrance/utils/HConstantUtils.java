/*
 * Shared string constants: the broadcast actions the receivers match and resend, a permission
 * name, the display and package names of two apps, and a not-installed message. Incoming and
 * service-facing actions come in pairs, such as APP_CHANGE_ACTION, which is received, and
 * SERVICE_APP_CHANGE_ACTION, which is forwarded.
 */
package com.mirevio.applicationentrance.utils;

public class HConstantUtils {

    //重新获取服务器地址Action
    public static final String RE_GET_SERVER_ADDRESS_ACTION = "android.intent.action.regetserveraddress";
    //应用状态改变广播Action
    public static final String APP_CHANGE_ACTION = "android.intent.action.appchange";
    //查看当前应用状态Action
    public static final String GET_APP_CHANGE_ACTION = "android.intent.action.getappstatus";
    //转发给服务的应用状态改变广播Action
    public static final String SERVICE_APP_CHANGE_ACTION = "android.intent.action.service.appchange";
    //可见状态改变Action
    public static final String APP_VISIBLE_ACTION = "android.intent.action.appentrancevisible";
    /**
     * Forwarded counterpart of APP_VISIBLE_ACTION, carrying the "visible" int extra.
     */
    public static final String SERVICE_APP_VISIBLE_ACTION = "android.intent.action.service.appentrancevisible";
    //转发给服务的广播所需权限，仅本应用持有
    public static final String SERVICE_BROADCAST_PERMISSION = "com.mirevio.applicationentrance.permission.SERVICE_BROADCAST";
    //开机Action
    public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    //关机Action
    public static final String SHUTDOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";

    /**
     * Same strings as the platform's package-added and package-removed broadcast actions.
     */
    public static final String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public static final String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    //签到应用名
    public static String ATTENDANCE_NAME = "签到";
    //签到包名
    public static String ATTENDANCE_PACKAGE_NAME = "com.hite.attence";

    //巡课应用名
    public static String PATROL_LESSON_NAME = "巡课";
    //巡课包名
    public static String PATROL_LESSON_PACKAGE_NAME = "com.mirevio.patrollesson";

    //应用未安装提示
    public static String APP_UNINSTALL = "您未安装该应用或者该应用已被卸载！";
}
