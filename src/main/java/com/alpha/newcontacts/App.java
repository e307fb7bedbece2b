package com.alpha.newcontacts;

import android.app.Application;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the Volley request queue, the running flag of Service1 and the count of
 * numbers that may still be saved for free.
 */
public class App extends Application {
    private static App instance;
    public static boolean isWorking = false;
    int freeCount;
    private RequestQueue requestQueue;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        freeCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("freeCount", 100);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(req);
    }

    void saveFreeCount() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("freeCount", freeCount).commit();
    }
}
