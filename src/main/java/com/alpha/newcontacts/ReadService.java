/*
 * Watches incoming SMS in the background for the verification code that NumberSet stores and
 * sends. onCreate registers a receiver for SMS_RECEIVED and onDestroy unregisters it, so matching
 * only happens while the service runs. When a message body exactly equals the stored code,
 * saveNumber reads the number, dial code and gender from the same default preferences and sends
 * them by PUT, marked verified and with a device key, through the app's Volley queue. The outcome
 * is only logged.
 */
package com.alpha.newcontacts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReadService extends Service {
    private String logTag = getClass().getSimpleName();
    private IntentFilter intentFilter;
    private SmsReceiver smsReceiver;

    void saveNumber() {
        // Values are captured into finals now, so getParams, which Volley calls later while
        // building the body, sends what the preferences held at this moment; gender falls back to
        // M if it was never saved.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String gen = sp.getString("gender", "M");
        final String num = sp.getString("num", null);
        final String cc = sp.getString("code", null);
        final String deviceKey = DeviceKey.getKey(this);
        String url = "https://contacts-service.example/NC/v1/number_save";
        StringRequest strReq = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Login Response: " + response.toString());
                try {
                    // The reply must be JSON with a boolean error field; any parse failure or
                    // missing field is silently ignored.
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        Log.e(logTag, "Number Saved");
                    } else {
                        Log.e(logTag, "Number Save error");
                    }
                } catch (Exception e) { }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Connection Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("num", num);
                params.put("cc", cc);
                params.put("gender", gen);
                params.put("verified", "yes");
                params.put("key", deviceKey);

                return params;
            }
        };
        // Starts with a 10000 ms timeout and up to 3 retries; with multiplier 1.0 Volley adds the
        // current timeout to itself on each retry, so the attempts wait 10, 20, 40 and 80 seconds.
        strReq.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0F));
        App.getInstance().addToRequestQueue(strReq, "req_add_new_num");
    }

    /**
     * Returns "" when NumberSet has not stored a code yet; empty message bodies are skipped before
     * comparing, so no message matches in that case.
     */
    public String getVerificationCode() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString("verificationCode", "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        smsReceiver = new SmsReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Registered at runtime, so messages are only seen between onCreate and onDestroy of this
        // service.
        registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
        Log.i(logTag, "Servise stopped");
    }

    private class SmsReceiver extends BroadcastReceiver {
        private final String tag = getClass().getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU in the broadcast is decoded and compared on its own; every body that
                // matches triggers a separate saveNumber request.
                Object[] pdus = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdus.length; i++) {
                    String message = SmsMessage.createFromPdu((byte[])pdus[i]).getMessageBody().toString();
                    Log.i(tag, "SMS received");
                    if (!TextUtils.isEmpty(message)) {
                        if (message.equals(getVerificationCode())) {
                            saveNumber();
                        }
                    }
                }
            }
        }
    }
}
