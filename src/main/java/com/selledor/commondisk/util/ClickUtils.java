/*
 * Throttles clicks: a click counts as too fast when it comes within 888 ms of the last accepted
 * click, and only accepted clicks move the shared timestamp.
 */
package com.selledor.commondisk.util;

public class ClickUtils {
    public static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long dis = time - lastClickTime;
        Logger.log("ClickUtils", "dis>>>>" + dis);
        boolean isTooFast = false;
        if (dis > 888) {
            lastClickTime = time;
        } else {
            isTooFast = true;
        }

        return isTooFast;
    }
}
