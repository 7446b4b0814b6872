/*
 * Static helpers for dp-to-pixel conversion, millisecond and time-string conversion for display
 * and DLNA, and a sleep that keeps the interrupt flag.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.util.TypedValue;

public class Util {
    public static int dp2px(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Rounds where dp2px truncates: 3 dp at density 1.5 is 4.5, giving 5 here and 4 from dp2px.
     */
    public static int convertDpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** 显示用: "MM:SS"，超过一小时 "H:MM:SS" */
    public static String TimeIntToStr(int ms) {
        // 65000 ms gives "01:05"; 3725000 ms gives "1:02:05".
        int s = ms / 1000;
        if (s >= 3600)
            return String.format("%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /** DLNA REL_TIME: "HH:MM:SS" */
    public static String TimeIntToStrH(int ms) {
        int s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
    }

    /** DLNA "H:MM:SS[.f]" → 秒，无效时 0 */
    public static int TimeStrToInt(String time) {
        if (time == null)
            return 0;
        int sec = 0;
        try {
            // Each part shifts the total by 60: "0:03:25.5" gives 3, then 205; fractions are
            // dropped and any unparsable part gives 0.
            for (String part : time.trim().split(":")) {
                sec = sec * 60 + (int) Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return sec;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
