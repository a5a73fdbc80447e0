/*
 * Runs a floating launcher made of overlay windows: a round button that launches the single
 * allowed app or, when there are several, toggles a list of app rows over a full-screen shade.
 * onCreate registers three receivers, builds the views, loads the animations and then calls
 * initData, which uses shared preferences and the allowed-app list to decide whether and how the
 * button is shown. Opening plays the line animations, and the shade and list windows are added
 * only when the bottom-line animation ends; closing plays the hide rotation, after which resetView
 * removes them. Each broadcast that changes the app set or visibility goes through resetApp, which
 * tears the windows down and reruns initData.
 */
package com.mirevio.applicationentrance;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.mirevio.applicationentrance.component.HCircleImageView;
import com.mirevio.applicationentrance.entity.HAllowAppInfo;
import com.mirevio.applicationentrance.utils.HAppPackageUtils;
import com.mirevio.applicationentrance.utils.HConstantUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HAppService extends Service {
    private static final String TAG = HAppService.class.getName() + "-----------";
    /**
     * Delay before an expanded menu collapses by itself: 20 * 1000 = 20000 ms, that is 20 seconds.
     */
    private static final int AUTO_CLOSE_DELAY = 20 * 1000;
    /**
     * What-code that HCountdownHandler treats as "close the menu".
     */
    private static final int COUNT_DOWN_MSG = 1;
    private LinearLayout appListLayout;
    private LinearLayout circleShadeLayout;
    private LinearLayout circleLineLayout;
    private FrameLayout shadeLayout;
    /**
     * Installed apps to show, rebuilt by initData; its size picks the mode: more than one gives
     * the expandable list, exactly one gives a single-app button, zero adds no window.
     */
    private List<ApplicationInfo> appList;
    private WindowManager.LayoutParams circleAppManagerLayoutParams;
    private WindowManager.LayoutParams shadeLayoutParams;
    private WindowManager.LayoutParams appLayoutParams;
    private WindowManager windowManager;
    /**
     * True between openMenu and closeMenu; the button click reads it to decide which of the two to
     * call.
     */
    private boolean isExpanded;
    /**
     * Maps a package name to the label shown on its list row; onCreate fills it with two entries.
     */
    private Map<String, String> showAppListMap = new HashMap<>();
    private PackageManager packageManager;
    private HAppInstallBroadcastReceiver appInstallBroadcastReceiver;
    private SharedPreferences sharedPreferences;
    private View shadeView;
    private View appListView;
    /**
     * Tracks whether the shade and list windows are attached, so they are never added twice or
     * removed while detached.
     */
    private boolean isAddShadeAndAppListLayout = false;
    private HCircleImageView circleAppManagerImg;
    private ImageView firstLineImg;
    private ImageView secondLineImg;
    private ImageView thirdLineImg;
    /**
     * Same guard for the button window.
     */
    private boolean isAddCircleAppManagerView = false;
    private HCountdownHandler countdownHandler;
    private View circleAppManagerView;
    private Animation firstLineImgAnimator;
    private Animation thirdLineImgAnimator;
    private Animation rotateShowAnimator;
    private Animation rotateHideAnimator;
    private Animation alphaShowAnimator;
    private Animation alphaHideAnimator;
    /**
     * Allowed-app entries handed to HAppPackageUtils.queryAppInfo; it survives resetApp, so
     * initData rereads the preference JSON only while it is empty.
     */
    private List<HAllowAppInfo> allowShowAppList = new ArrayList<>();
    private HServiceAppVisibleReceiver appVisibleReceiver;
    private HAppChangeServiceBroadcastReceiver appChangeBroadcastReceiver;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate------");
        super.onCreate();
        // Created on the main thread, so the delayed close runs on the same thread as the view
        // code.
        countdownHandler = new HCountdownHandler();
        sharedPreferences = getSharedPreferences("appEntranceSharePreferences", Context.MODE_PRIVATE);
        /*包安装广播*/
        appInstallBroadcastReceiver = new HAppInstallBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // With a "package" data scheme, only intents that carry package data match this filter.
        filter.addDataScheme("package");
        filter.addAction(HConstantUtils.APP_CHANGE_ACTION);
        registerReceiver(appInstallBroadcastReceiver, filter);

        /*appchange广播*/
        appChangeBroadcastReceiver = new HAppChangeServiceBroadcastReceiver();
        IntentFilter appChangeFilter = new IntentFilter();
        appChangeFilter.addAction(HConstantUtils.SERVICE_APP_CHANGE_ACTION);
        // Only senders holding SERVICE_BROADCAST_PERMISSION reach this receiver and the visibility
        // receiver below.
        registerReceiver(appChangeBroadcastReceiver, appChangeFilter, HConstantUtils.SERVICE_BROADCAST_PERMISSION, null);

        /*appvisible广播*/
        appVisibleReceiver = new HServiceAppVisibleReceiver();
        IntentFilter visibleFilter = new IntentFilter();
        visibleFilter.addAction(HConstantUtils.SERVICE_APP_VISIBLE_ACTION);
        registerReceiver(appVisibleReceiver, visibleFilter, HConstantUtils.SERVICE_BROADCAST_PERMISSION, null);

        // Row labels come only from this map, keyed by package name.
        showAppListMap.put(HConstantUtils.PATROL_LESSON_PACKAGE_NAME, HConstantUtils.PATROL_LESSON_NAME);
        showAppListMap.put(HConstantUtils.ATTENDANCE_PACKAGE_NAME, HConstantUtils.ATTENDANCE_NAME);
        /*创建rootview,弹窗，绘制视图*/
        initView();

        initAnimation();

        // initView must run first because it creates windowManager and the layout params, and
        // initAnimation sets the listeners that openMenu and closeMenu depend on; initData may add
        // a window right away.
        initData();
    }

    @Override
    public void onDestroy() {
        if (countdownHandler != null) {
            // Pending auto-close messages are dropped first, so closeMenu cannot run against
            // windows removed below.
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
        if (isAddCircleAppManagerView) {
            windowManager.removeViewImmediate(circleAppManagerView);
            isAddCircleAppManagerView = false;
        }
        if (isAddShadeAndAppListLayout) {
            windowManager.removeViewImmediate(appListView);
            windowManager.removeViewImmediate(shadeView);
            isAddShadeAndAppListLayout = false;
        }
        // Unregisters each of the three receivers registered in onCreate.
        unregisterReceiver(appChangeBroadcastReceiver);
        unregisterReceiver(appInstallBroadcastReceiver);
        unregisterReceiver(appVisibleReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        circleAppManagerView = inflater.inflate(R.layout.app_manager_circle_layout, null);
        circleAppManagerImg = circleAppManagerView.findViewById(R.id.IvCircleManagerCircleImageView);
        firstLineImg = circleAppManagerView.findViewById(R.id.IvCircleManagerFirstLine);
        secondLineImg = circleAppManagerView.findViewById(R.id.IvCircleManagerSecondLine);
        thirdLineImg = circleAppManagerView.findViewById(R.id.IvCircleManagerThirdLine);
        circleShadeLayout = circleAppManagerView.findViewById(R.id.LlCircleShadeLayout);
        circleLineLayout = circleAppManagerView.findViewById(R.id.LlCircleLineLayout);
        // With several apps the button toggles the menu; with one it launches that app directly,
        // or shows a toast if the app is no longer installed.
        circleShadeLayout.setOnClickListener(new HNoRepeatClickListener() {
            @Override
            public void onNoRepeatClick(View view) {
                if (appList.size() > 1) {
                    if (isExpanded) {
                        closeMenu();
                    } else {
                        openMenu();
                    }
                } else {
                    String packageName = appList.get(0).packageName;
                    if (HAppPackageUtils.checkAppInstalled(packageManager, packageName)) {
                        startActivity(packageName);
                    } else {
                        Toast.makeText(HAppService.this, HConstantUtils.APP_UNINSTALL, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The list and shade views are inflated now but attached to the window manager only when
        // the open animation ends.
        appListView = inflater.inflate(R.layout.app_list_layout, null);
        appListLayout = appListView.findViewById(R.id.LlAppList);
        shadeView = inflater.inflate(R.layout.app_shade_layout, null);
        shadeLayout = shadeView.findViewById(R.id.FlAppShadeLayout);
        shadeLayout.setOnClickListener(new HNoRepeatClickListener() {
            @Override
            protected void onNoRepeatClick(View view) {
                closeMenu();
            }
        });

        // Called here so windowManager and all three layout params exist before initData adds
        // windows.
        initWindowManager();
    }

    private void initAnimation() {
        firstLineImgAnimator = AnimationUtils.loadAnimation(this, R.anim.top_line_anim);
        thirdLineImgAnimator = AnimationUtils.loadAnimation(this, R.anim.bottom_line_anim);
        rotateShowAnimator = AnimationUtils.loadAnimation(this, R.anim.rotate_show_anim);
        rotateHideAnimator = AnimationUtils.loadAnimation(this, R.anim.rotate_hide_anim);
        alphaShowAnimator = AnimationUtils.loadAnimation(this, R.anim.alpha_show_anim);
        alphaHideAnimator = AnimationUtils.loadAnimation(this, R.anim.alpha_hide_anim);
        // The end of the bottom-line animation is where the menu actually opens: the button
        // switches to its expanded drawables, the list is placed at the button's position, shade
        // and list are attached once, and then the rotation and fade-in start.
        thirdLineImgAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circleShadeLayout.setBackground(null);
                circleLineLayout.setBackground(getResources().getDrawable(R.drawable.app_manager_circle_background_white100));
                firstLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle_white20));
                secondLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle_white20));
                thirdLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle_white20));
                // Both windows use START|BOTTOM gravity, so copying x and y lines the list up with
                // the button's corner offset.
                appLayoutParams.x = circleAppManagerLayoutParams.x;
                appLayoutParams.y = circleAppManagerLayoutParams.y;
                if (!isAddShadeAndAppListLayout) {
                    windowManager.addView(shadeView, shadeLayoutParams);
                    windowManager.addView(appListView, appLayoutParams);
                    isAddShadeAndAppListLayout = true;
                }
                circleLineLayout.startAnimation(rotateShowAnimator);
                shadeLayout.startAnimation(alphaShowAnimator);
                // One alpha animation object drives both the shade and the list, so their fades
                // stay together.
                appListLayout.startAnimation(alphaShowAnimator);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // When the hide rotation ends, resetView detaches the menu windows and restores the
        // collapsed drawables; closeMenu's fades run alongside it.
        rotateHideAnimator.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initData() {
        // appList is replaced first, so when visibility is off it stays empty and no window is
        // added.
        appList = new ArrayList<>();
        if (packageManager == null) {
            packageManager = getPackageManager();
        }
        // A stored "visible" of 0, or no stored value, hides the entrance entirely.
        if (sharedPreferences.getInt("visible", 0) == 0) {
            return;
        }
        // The preference JSON is read only when the in-memory list is empty, for example at
        // startup; after an app-change broadcast, the received list is used instead.
        if (allowShowAppList.size() == 0) {
            String allowShowAppListJson = sharedPreferences.getString("allowShowAppListJson", "");
            Log.i(TAG, "sharedPreferences----" + allowShowAppListJson);
            if (!TextUtils.isEmpty(allowShowAppListJson)) {
                allowShowAppList = JSON.parseObject(allowShowAppListJson, new TypeReference<List<HAllowAppInfo>>() {
                });
            } else {
                // When no list is stored, a request broadcast goes out, and this pass continues
                // with the still-empty list.
                sendBroadcast(new Intent(HConstantUtils.GET_APP_CHANGE_ACTION));
            }
        }

        appList = HAppPackageUtils.queryAppInfo(packageManager, allowShowAppList);

        if (appList.size() > 1) {
            circleAppManagerImg.setVisibility(View.GONE);
            circleLineLayout.setVisibility(View.VISIBLE);
            windowManager.addView(circleAppManagerView, circleAppManagerLayoutParams);
            isAddCircleAppManagerView = true;
            // Failures while building the rows are only printed; the button window stays attached.
            try {
                addItemView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (appList.size() == 1) {
                circleLineLayout.setVisibility(View.GONE);
                circleAppManagerImg.setVisibility(View.VISIBLE);
                // In single-app mode the button shows that app's own icon instead of the line
                // drawing.
                circleAppManagerImg.setImageDrawable(appList.get(0).loadIcon(packageManager));
                windowManager.addView(circleAppManagerView, circleAppManagerLayoutParams);
                isAddCircleAppManagerView = true;
            }
        }
    }

    private void initWindowManager() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        circleAppManagerLayoutParams = new WindowManager.LayoutParams();
        // The button uses a higher-priority overlay type than the shade and list windows, which
        // both use TYPE_PHONE.
        circleAppManagerLayoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        circleAppManagerLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        circleAppManagerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        shadeLayoutParams = new WindowManager.LayoutParams();
        shadeLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        circleAppManagerLayoutParams.format = PixelFormat.TRANSLUCENT;
        shadeLayoutParams.format = PixelFormat.TRANSLUCENT;/*背景透明*/
        shadeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        shadeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        appLayoutParams = new WindowManager.LayoutParams();
        appLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        appLayoutParams.format = PixelFormat.TRANSLUCENT;
        /*悬浮按钮与应用列表窗口都不获取焦点*/
        appLayoutParams.flags = circleAppManagerLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        appLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        appLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Both windows anchor to the bottom-start corner, so x and y are offsets from that corner.
        circleAppManagerLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        appLayoutParams.gravity = Gravity.START | Gravity.BOTTOM;

    }

    private void addItemView() {
        // Clears the old rows first, so a rebuild after resetApp does not duplicate entries.
        appListLayout.removeAllViews();
        for (ApplicationInfo info : appList) {
            appListLayout.addView(getItemView(info));
        }
    }

    private View getItemView(ApplicationInfo info) {
        View view = LayoutInflater.from(this).inflate(R.layout.app_list_item_layout, null);
        // Each row gets a click handler for its package, a label from showAppListMap and the icon
        // loaded through packageManager.
        setIntentEvent(view, info.packageName);
        ((TextView) view.findViewById(R.id.TvAppName)).setText(showAppListMap.get(info.packageName));
        ((HCircleImageView) view.findViewById(R.id.IvAppIcon)).setImageDrawable(info.loadIcon(packageManager));
        return view;
    }

    private void setIntentEvent(View view, final String packageName) {
        view.setOnClickListener(new HNoRepeatClickListener() {
            @Override
            public void onNoRepeatClick(View view) {
                if (!TextUtils.isEmpty(packageName)) {
                    if (HAppPackageUtils.checkAppInstalled(packageManager, packageName)) {
                        startActivity(packageName);
                    } else {
                        Toast.makeText(HAppService.this, HConstantUtils.APP_UNINSTALL, Toast.LENGTH_SHORT).show();
                    }
                    // The menu closes after any click on a non-empty package, whether the launch
                    // went ahead or a toast was shown.
                    closeMenu();
                }
            }
        });
    }

    private void startActivity(String packageName) {
        // Launching the attendance app first broadcasts a request to fetch its server address
        // again.
        if (HConstantUtils.ATTENDANCE_PACKAGE_NAME.equals(packageName)) {
            sendBroadcast(new Intent(HConstantUtils.RE_GET_SERVER_ADDRESS_ACTION));
        }
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context, which
        // has no task of its own.
        launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntentForPackage.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(launchIntentForPackage);
    }

    private void closeMenu() {
        if (countdownHandler != null) {
            // Cancels the pending auto-close, so the timer cannot trigger a second close.
            countdownHandler.removeCallbacksAndMessages(null);
        }
        isExpanded = false;
        // Window teardown happens in rotateHideAnimator's end listener, not here.
        circleLineLayout.startAnimation(rotateHideAnimator);
        shadeLayout.startAnimation(alphaHideAnimator);
        appListLayout.startAnimation(alphaHideAnimator);
    }

    private void openMenu() {
        if (countdownHandler != null) {
            // Any earlier countdown is removed before a fresh 20-second one is queued, so
            // reopening restarts the timer.
            countdownHandler.removeCallbacksAndMessages(null);
            /*展开后超时自动收起*/
            countdownHandler.sendEmptyMessageDelayed(COUNT_DOWN_MSG, AUTO_CLOSE_DELAY);
        }
        isExpanded = true;
        // The windows are attached only when thirdLineImgAnimator ends.
        firstLineImg.startAnimation(firstLineImgAnimator);
        thirdLineImg.startAnimation(thirdLineImgAnimator);
    }

    private void resetView() {
        // Clears the animations, detaches the menu windows and restores the collapsed drawables;
        // it is called when the hide animation ends and from resetApp.
        shadeLayout.clearAnimation();
        appListLayout.clearAnimation();
        if (isAddShadeAndAppListLayout) {
            windowManager.removeViewImmediate(appListView);
            windowManager.removeViewImmediate(shadeView);
            isAddShadeAndAppListLayout = false;
        }
        firstLineImg.clearAnimation();
        thirdLineImg.clearAnimation();
        circleLineLayout.clearAnimation();
        circleShadeLayout.setBackground(getResources().getDrawable(R.mipmap.app_shade));
        circleLineLayout.setBackground(getResources().getDrawable(R.drawable.app_manager_circle_background));
        firstLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle));
        secondLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle));
        thirdLineImg.setImageDrawable(getResources().getDrawable(R.drawable.app_manager_line_in_circle));
    }

    private void resetApp() {
        // Tears down the current mode before rebuilding: the countdown is cancelled, then with
        // several apps the menu windows and the button are removed, and with one app only the
        // button; initData then rereads visibility and the app list. For example, if two apps were
        // shown and one is uninstalled, the multi-app branch detaches everything and initData adds
        // the button back in single-app mode.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (appList.size() > 1) {
            resetView();
            isExpanded = false;
            if (isAddCircleAppManagerView) {
                windowManager.removeViewImmediate(circleAppManagerView);
                isAddCircleAppManagerView = false;
            }
        } else {
            if (appList.size() == 1) {
                if (isAddCircleAppManagerView) {
                    windowManager.removeViewImmediate(circleAppManagerView);
                    isAddCircleAppManagerView = false;
                }
            }
        }
        initData();
    }

    public class HAppInstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only additions and removals of the two watched packages trigger a rebuild.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    || Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String dataString = intent.getDataString();
                /*去掉"package:"前缀*/
                if (dataString.contains("package:")) {
                    // For "package:a.b", substring(8) drops the 8-character "package:" prefix and
                    // leaves "a.b".
                    dataString = dataString.substring(8);
                }
                if (HConstantUtils.PATROL_LESSON_PACKAGE_NAME.equals(dataString)
                        || HConstantUtils.ATTENDANCE_PACKAGE_NAME.equals(dataString)) {
                    resetApp();
                }
            }
        }
    }

    private class HCountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Collapses the menu once the delay queued by openMenu runs out.
            if (msg.what == COUNT_DOWN_MSG) {
                closeMenu();
            }
        }
    }

    public class HServiceAppVisibleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG + "HServiceAppVisibleReceiver", intent.getAction());
            if (HConstantUtils.SERVICE_APP_VISIBLE_ACTION.equals(intent.getAction())) {
                // The "visible" extra is only logged; the show or hide decision comes from the
                // preference that initData reads.
                Log.i(TAG, intent.getAction() + "---" + intent.getIntExtra("visible", 0));
                resetApp();
            }
        }
    }

    public class HAppChangeServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HConstantUtils.SERVICE_APP_CHANGE_ACTION.equals(intent.getAction())) {
                // The in-memory list is replaced with the broadcast's JSON; a non-empty result
                // makes initData skip the stored preference JSON.
                allowShowAppList.clear();
                String allowShowAppListJson = intent.getStringExtra("allowShowAppListJson");
                Log.i(TAG, intent.getAction() + "---" + allowShowAppListJson);
                allowShowAppList = JSON.parseObject(allowShowAppListJson, new TypeReference<List<HAllowAppInfo>>() {
                });
                resetApp();
            }
        }
    }
}
