/*
 * Formats the device's current date as an eight-digit year, month, day string.
 */
package com.dradazo.gbrowser.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    /**
     * Today's date on this device, e.g. "20260801".
     */
    public static String getYyyyMMdd() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
