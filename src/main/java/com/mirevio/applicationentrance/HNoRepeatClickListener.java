/*
 * Debounces clicks per listener instance: onClick forwards to onNoRepeatClick only when more than
 * 1000 ms have passed since the last forwarded click.
 */
package com.mirevio.applicationentrance;

import android.view.View;

public abstract class HNoRepeatClickListener implements View.OnClickListener {
    /*控制仅允许一次点击，规定的时间*/
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        long currentClickTime = System.currentTimeMillis();
        // Clicks at 5000 and 5800 ms are 800 ms apart, so the second is dropped and lastClickTime
        // stays at 5000.
        if (currentClickTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentClickTime;
            onNoRepeatClick(view);
        }
    }

    /**
     * 子类实现的点击处理
     *
     * @param view：被点击的视图
     */
    protected abstract void onNoRepeatClick(View view);
}
