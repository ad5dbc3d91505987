/*
 * Turns millisecond timestamps into date strings with US-locale patterns, using year-month-day
 * when no pattern is given.
 */
package com.valsadex.sdc.multi_image_selector.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String formatDate(long timeInMillis) {
        return formatDate(timeInMillis, "yyyy-MM-dd");
    }

    public static String formatDate(long timeInMillis, String format) {
        // Builds a new formatter on each call, and it uses the device's default time zone, so one
        // instant can give different dates on different devices.
        return new SimpleDateFormat(format, Locale.US).format(new Date(timeInMillis));
    }

    public static String formatModifiedDate(String path) {
        File f = new File(path);
        // A missing file gives the epoch date string instead of null.
        return f.exists() ? formatDate(f.lastModified()) : "1970-01-01";
    }

}
