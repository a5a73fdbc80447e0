/*
 * Runs the entrance end to end under Robolectric and prints what it finds instead of asserting. It
 * installs two launchable apps, sends the boot action and creates the service that the receiver
 * asked to start. It then acts as the managing app by turning the entrance on and sending an
 * allowed-app list. It prints the windows the service added, taps the floating circle, and prints
 * again after the one-second idle, by which point the expanded menu's rows exist.
 */
package com.mirevio.applicationentrance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevio.applicationentrance.utils.HConstantUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * 启动：Robolectric 为宿主，扮演设备与管理应用，其余都经由本应用自己的广播接收器与服务。
 * mvn -B test -Dtest=HAppEntranceStart
 */
@RunWith(RobolectricTestRunner.class)
public class HAppEntranceStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        /*设备：安装签到与巡课两个应用*/
        HAppEntranceTest.install(HConstantUtils.ATTENDANCE_PACKAGE_NAME, true);
        HAppEntranceTest.install(HConstantUtils.PATROL_LESSON_PACKAGE_NAME, true);
        /*设备：开机广播，并创建接收器请求启动的服务*/
        app.sendBroadcast(new Intent(HConstantUtils.BOOT_ACTION));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // next step depends on their effects.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow only records the intent of the requested service start. Here the service is
        // built from that intent and created, because Robolectric does not run it on its own.
        Robolectric.buildService(HAppService.class, shadowOf(app).getNextStartedService()).create();
        /*管理应用：显示入口，下发允许显示的应用*/
        app.sendBroadcast(new Intent(HConstantUtils.APP_VISIBLE_ACTION).putExtra("EXTRA_APP_ENTRANCE_VISIBLE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(HConstantUtils.APP_CHANGE_ACTION).putExtra("EXTRA_APP_CHANGE",
                "[{\"packageName\":\"" + HConstantUtils.ATTENDANCE_PACKAGE_NAME + "\",\"status\":\"1\"},"
                        + "{\"packageName\":\"" + HConstantUtils.PATROL_LESSON_PACKAGE_NAME + "\",\"status\":\"1\"}]"));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's window manager shadow keeps every root view added through addView, which
        // is how the floating windows are found.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        print(windows);
        /*设备：点击悬浮入口，展开应用列表*/
        windows.getViews().get(0).findViewById(R.id.LlCircleShadeLayout).performClick();
        // idleFor moves the looper clock forward one second, so posts delayed by up to that long,
        // such as the menu opening, run before the second print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(windows);
    }

    private static void print(ShadowWindowManagerImpl windows) {
        System.out.println("windows on screen: " + windows.getViews().size());
        for (View window : windows.getViews()) {
            // A root with no id is treated as a wrapper whose first child carries the layout's id,
            // so getResourceEntryName can print a readable window name.
            View named = window.getId() != View.NO_ID ? window : ((ViewGroup) window).getChildAt(0);
            System.out.println("  window: " + named.getResources().getResourceEntryName(named.getId()));
            // Only a window that contains the app list gets its rows printed, one line per row,
            // using the TvAppName text.
            View list = window.findViewById(R.id.LlAppList);
            if (list != null) {
                for (int i = 0; i < ((LinearLayout) list).getChildCount(); i++) {
                    System.out.println("    app: " + ((TextView) ((LinearLayout) list).getChildAt(i).findViewById(R.id.TvAppName)).getText());
                }
            }
        }
    }
}
