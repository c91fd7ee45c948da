/*
 * Holds one lazily created Volley RequestQueue that every caller shares; getInstance builds it on
 * the first call and addToRequestQueue passes requests to it.
 */
package com.dradazo.gbrowser.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class AppHttpSingleton {
    private static AppHttpSingleton instance;
    private final RequestQueue requestQueue;

    private AppHttpSingleton(Context context) {
        // The queue is built from the application context, so it does not keep whichever activity
        // asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls at once cannot build two queues; the context of any later
     * call is not used.
     */
    public static synchronized AppHttpSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new AppHttpSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
