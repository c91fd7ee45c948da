/*
 * Android Application subclass whose TAG is its own simple class name.
 */
package com.dradazo.gbrowser;

import android.app.Application;

public class GbrowserApplication extends Application {
    public static final String TAG = GbrowserApplication.class.getSimpleName();
}
