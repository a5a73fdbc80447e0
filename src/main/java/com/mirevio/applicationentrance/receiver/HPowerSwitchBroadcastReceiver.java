/*
 * Ties HAppService to device power events: a boot-completed broadcast starts the service, a
 * shutdown broadcast stops it, and any other action is ignored.
 */
package com.mirevio.applicationentrance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirevio.applicationentrance.HAppService;
import com.mirevio.applicationentrance.utils.HConstantUtils;

/**
 * 开关机广播接收器
 */
public class HPowerSwitchBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = HPowerSwitchBroadcastReceiver.class.getName() + "----------";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HConstantUtils.BOOT_ACTION.equals(intent.getAction())) {
            Log.i(TAG, intent.getAction() + "开机广播");

            // The intent names the service class directly. startService on a service that is
            // already running only delivers another start command and does not create a second
            // instance.
            Intent it = new Intent(context, HAppService.class);
            context.startService(it);
        } else if (HConstantUtils.SHUTDOWN_ACTION.equals(intent.getAction())) {
            Log.i(TAG, intent.getAction() + "关机广播");

            Intent it = new Intent(context, HAppService.class);
            context.stopService(it);
        }
    }
}
