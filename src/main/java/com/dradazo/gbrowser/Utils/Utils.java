/*
 * Static helpers that hex-encode bytes, turn an exception's stack trace into a string, hide the
 * soft keyboard, and read the app's version name and code from the package manager. The two
 * version getters share getPackageInfo, which logs a failed lookup and returns null; they then
 * give "" or 0.
 */
package com.dradazo.gbrowser.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Each byte becomes two lowercase hex digits, and %02x prints a Byte as its unsigned value, so
     * {-1, 10} gives "ff0a"; an empty array gives "".
     */
    public static String byteArray2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String printStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Hides the soft keyboard of the focused view, if any; caller names who asked, for the log.
     */
    public static void hideKeyboard(Activity activity, String caller) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so the method returns
        // without logging.
        if (view == null) {
            return;
        }
        Log.d(TAG, "hideKeyboard from " + caller);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packInfo = getPackageInfo(context);
        return packInfo == null ? "" : packInfo.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packInfo = getPackageInfo(context);
        return packInfo == null ? 0 : packInfo.versionCode;
    }

    /**
     * Flags 0 ask for the basic package info only; the app's own package name should always be
     * found, but the catch covers the checked exception.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo Exception:" + printStackTrace(e));
            return null;
        }
    }
}
