/*
 * Holds payment state in static fields that the page bridge and NullActivity share, and reads the
 * status bar height.
 */
package com.melrodor.lettmall;

import android.content.Context;

/**
 * 支付回跳数据与屏幕尺寸
 */
public class DisplayUtil {
    //支付完成后回跳的页面
    public static String return_url_1 = "";
    //用户中心页面
    public static String return_url_s = "";
    //支付方式：1 应用内支付，7 微信小程序，8 支付宝小程序
    public static int pay_type_v = 0;
    //应用内支付渠道：1 支付宝，2 微信
    public static int type = 0;

    /**
     * 状态栏高度（像素），没有时为 0
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system defines no such dimension, so that case gives 0
        // instead of a lookup that would throw.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
