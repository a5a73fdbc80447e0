/*
 * Saves the allowed-app list JSON from an app-change broadcast and passes it on. When the action
 * matches, the receiver stores the string under "allowShowAppListJson" in the
 * "appEntranceSharePreferences" file. It then rebroadcasts the same payload with the
 * service-facing action.
 */
package com.mirevio.applicationentrance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.mirevio.applicationentrance.HAppService;
import com.mirevio.applicationentrance.utils.HConstantUtils;

/**
 * 应用状态改变广播接收器
 */
public class HAppChangeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = HAppService.class.getName() + "------------";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HConstantUtils.APP_CHANGE_ACTION.equals(intent.getAction())) {

            // A missing extra gives null, and putString with null removes the stored key rather
            // than saving an empty value.
            String jsonString = intent.getStringExtra("EXTRA_APP_CHANGE");
            Log.i(TAG, intent.getAction() + "--" + jsonString);
            SharedPreferences sharedPreferences = context.getSharedPreferences("appEntranceSharePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("allowShowAppListJson", jsonString);

            Intent appChangeIntent = new Intent(HConstantUtils.SERVICE_APP_CHANGE_ACTION);
            appChangeIntent.putExtra("allowShowAppListJson", jsonString);

            // apply updates the in-memory preferences at once and writes to disk later, so calling
            // it before sendBroadcast lets a listener that reads the preferences see the new list.
            editor.apply();
            context.sendBroadcast(appChangeIntent);
        }
    }
}
