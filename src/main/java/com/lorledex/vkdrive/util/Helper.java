package com.lorledex.vkdrive.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.Date;

/**
 * Unit, date and size helpers. Every date argument is in unix seconds.
 */
public class Helper {

    /**
     * Converts dp to pixels: 2 gives 2 * density.
     */
    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static long getNowDateUnix() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Date in the locale's medium form, for example "Jan 5, 2019".
     */
    public static String getDateFormat(Context context, long unixSeconds) {
        return DateFormat.getMediumDateFormat(context).format(new Date(unixSeconds * 1000));
    }

    /**
     * Date in the locale's short numeric form, for example "1/5/2019".
     */
    public static String getSimpleDateFormat(Context context, long unixSeconds) {
        return DateFormat.getDateFormat(context).format(new Date(unixSeconds * 1000));
    }

    /**
     * "Today", "Yesterday", "3 days ago" and so on.
     */
    public static String getDateHumanRelativeDay(long unixSeconds) {
        return DateUtils.getRelativeTimeSpanString(unixSeconds * 1000, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * "5 minutes ago", "2 hours ago" and so on.
     */
    public static String getDateHumanRelativeMinute(long unixSeconds) {
        return DateUtils.getRelativeTimeSpanString(unixSeconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * For example "1.5 MB".
     */
    public static String humanReadableByteCount(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Size the navigation bar takes from the screen: y for a bar at the bottom, x for one at the
     * side. (0, 0) before API 17, where the real screen size cannot be read.
     */
    public static Point getNavigationBarSize(Context context) {
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point appSize = new Point();
            Point realSize = new Point();
            display.getSize(appSize);
            display.getRealSize(realSize);
            size.set(realSize.x - appSize.x, realSize.y - appSize.y);
        }
        return size;
    }
}
