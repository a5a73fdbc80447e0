/*
 * Saves an entrance-visibility flag from a broadcast under the key "visible" in the shared
 * "appEntranceSharePreferences" file. It then forwards the same integer with the service-facing
 * visibility action, the same store-then-forward flow as the app-change receiver.
 */
package com.mirevio.applicationentrance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.mirevio.applicationentrance.utils.HConstantUtils;

public class HAppVisibleReceiver extends BroadcastReceiver {

    private static final String TAG = HAppVisibleReceiver.class.getName() + "-----------";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (HConstantUtils.APP_VISIBLE_ACTION.equals(intent.getAction())) {

            // Defaults to 0 when the extra is absent, so such a broadcast stores and forwards 0
            // instead of keeping the previous value.
            int visible = intent.getIntExtra("EXTRA_APP_ENTRANCE_VISIBLE", 0);
            Log.i(TAG, intent.getAction() + "---" + visible);

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("appEntranceSharePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("visible", visible);
            // Because the value is saved before the forward, a listener that reads the preferences
            // on receipt finds the new value in memory.
            editor.apply();

            Intent appVisibleIntent = new Intent(HConstantUtils.SERVICE_APP_VISIBLE_ACTION);
            appVisibleIntent.putExtra("visible", visible);
            context.sendBroadcast(appVisibleIntent);
        }
    }
}
