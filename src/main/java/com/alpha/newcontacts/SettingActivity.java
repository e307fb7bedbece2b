/*
 * Shows the settings screen: a toolbar, a banner ad and a preference fragment loaded from an XML
 * resource. Each preference click is routed to a method on the hosting activity. That method opens
 * another screen, a store page, or a share or email chooser. For removal, it first asks in a
 * yes/no dialog and then posts the stored number and a device key to a delete endpoint through the
 * app's Volley queue. A progress dialog made in onCreate is shown while that request runs and
 * closed on response, error or destroy. The ad view is paused, resumed and destroyed along with
 * the activity.
 */
package com.alpha.newcontacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fernds.nmr.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    /**
     * Set at the end of onCreate. showProgress calls it with no null check, so removeNumber must
     * not run before onCreate finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * Skips show when the dialog is already visible, so repeated calls leave a single dialog.
     */
    private void showProgress(){
        if(!this.progressDialog.isShowing()){
            this.progressDialog.show();
        }
    }

    private void hideProgress(){
        // Any exception from isShowing or dismiss is dropped, so callers such as onDestroy and the
        // network callbacks carry on after it.
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_with_actionbar);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Puts SettingsFragment into content_frame. The fragment's handlers cast getActivity() to
        // SettingActivity, so they only reach these methods when hosted by this activity.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        setTitle("Settings");
        initAds();

         // Made after initAds and before any preference click can reach removeNumber, which relies
         // on it through showProgress.
         progressDialog = new ProgressDialog(this);
    }

    /**
     * Null until initAds assigns it, which is why onPause, onResume and onDestroy check it before
     * use.
     */
    AdView adView;


    void initAds(){
        adView = findViewById(R.id.adView);
        // Registers two test devices from string resources plus the emulator, so those devices get
        // test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device)).addTestDevice(getString(R.string.test_device1)).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
    }

    /**
     * Each handler casts getActivity() to SettingActivity and swallows any exception, including a
     * failed cast or a null activity, so a click never crashes the screen. Each key looked up here
     * must exist in R.xml.settings, because findPreference returns null for a missing key and the
     * following setOnPreferenceClickListener call would then throw.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.settings);

            Preference market = findPreference("more");
            market.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).openMarketPublisher();
                    } catch (Exception e) {
                    }
                    // Returning true tells the framework the click was handled, even when the call
                    // above failed.
                    return true;
                }
            });

            Preference rate = findPreference("rate");
            rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).rateApp();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });


            Preference share= findPreference("share");
            share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).shareApp();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            Preference contact = findPreference("contact");
            contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).contactDeveloper();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // Calls confirmRemoveNumber rather than removeNumber, so the server request only
            // follows a yes in the dialog.
            Preference remove = findPreference("remove");
            remove.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).confirmRemoveNumber();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            Preference changeNum = findPreference("changeNum");
            changeNum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).openNumberSet();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            Preference priv = findPreference("privacy");
            priv.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        ((SettingActivity) getActivity()).openPolicy();

                    } catch (Exception e) {
                    }
                    return true;
                }
            });

        }
    }


    /**
     * Opens the NumberSet screen on top of this one; this activity stays on the back stack
     * underneath.
     */
    void openNumberSet(){
        Intent intent = new Intent(this, NumberSet.class);
        startActivity(intent);
    }


    void contactDeveloper(){
        sendEmail();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail. The same
     * address is also passed as EXTRA_EMAIL, and the body is empty.
     */
    void sendEmail(){
        String[] TO = {"contact@mail.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","contact@mail.example", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email Developer");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, "Send email Via ..."));
        Log.i("sendmail","sendmail");

    }

    /**
     * Both buttons share one listener. Only BUTTON_POSITIVE calls removeNumber; Cancel does
     * nothing.
     */
    void confirmRemoveNumber(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        removeNumber();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This option will remove your number from our server,remove number now ? ").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }


    /**
     * Does nothing when no "num" is stored: the progress and the request are only for a stored number.
     */
    void removeNumber(){
        // Read before the check below and kept final so the getParams override can capture it.
        final String key = DeviceKey.getKey(this);
        // The message is set even when no number is stored, but the dialog is only shown inside
        // the branch below.
        progressDialog.setMessage("Removing Number ...");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);

        if(!TextUtils.isEmpty(sharedPref.getString("num", "")))
        {
            showProgress();

            // Drops the first character of the stored value; a stored "+123" is posted as num
            // "123".
            final String number = sharedPref.getString("num", "").substring(1);


            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://server.example/NC/v1/delete", new Response.Listener<String>() {

                // Volley delivers this on the main thread. The dialog is hidden first, so it
                // closes whatever the body holds. Success means the JSON field error is false. A
                // body that is not JSON, or lacks that field, throws into the catch and only
                // prints a stack trace, with no message to the user.
                @Override
                public void onResponse(String response) {
                    hideProgress();
                    Log.d("Settings", "Login Response: " + response.toString());
                    try {

                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean("error");

                        // Check for error node in json
                        if (!error) {

                            Log.e("Settings", "Number deleted");
                            showNumberRemoved();

                        } else {
                            Log.e("Settings", "Number delete error");
                        }
                    } catch (Exception e) {
                        // JSON error
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reached once the retry policy below is used up or on a non-retryable
                    // failure. The dialog is closed and only a log entry is left.
                    hideProgress();
                    Log.e("Settings", "Connection Error: " + error.getMessage());
                }
            }) {

                // Volley calls this while building the POST body, so num and key are sent as form
                // fields.
                @Override
                protected Map<String, String> getParams() {
                    // Posting params to delete url
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("num", number);
                    params.put("key", key);

                    return params;
                }

            };

            // Timeout 10000 ms, 3 retries and backoff multiplier 1. Each retry adds the current
            // timeout times 1, so the four attempts allow 10 s, 20 s, 40 s and 80 s.
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1));

            // Hands the request to the application's shared queue with the tag req_delete_num. The
            // call returns at once, and the outcome arrives in the listeners above.
            App.getInstance().addToRequestQueue(strReq, "req_delete_num");

        }
    }


    void showNumberRemoved(){
        Toast.makeText(this,"Number Removed !",Toast.LENGTH_LONG ).show();
    }

    @Override
    public void onDestroy() {
        // Closes the dialog before the activity goes away and frees the ad view, which is skipped
        // if initAds never assigned it.
        hideProgress();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes this activity and reports the item as handled. Every other
        // item falls through to the default handling and its result.
        boolean goBack = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack = true;
                finish();
                break;

            default:
                goBack = super.onOptionsItemSelected(item);
        }

        return goBack;
    }


    @Override
    protected void onPause() {
        // Ad refresh is paused while the activity is in the background and picked up again in
        // onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume(){
        if(adView!=null){
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.i("SettingActivity", "SETTINGS stoped");
        super.onStop();

        loadPreferences();
    }

    void shareApp(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Download App From Google Play");
        // The store link is built from this package name, so it follows the application id rather
        // than a fixed value.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + this.getPackageName());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,"Share This App"));//perform app sharing via chooser dialog
    }

    void openMarketPublisher(){
        // The market: scheme needs an installed app that handles it. Without one, startActivity
        // throws ActivityNotFoundException, which becomes a long toast.
        Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    void rateApp(){
        // Opens this package's own details page, with the same toast fallback as
        // openMarketPublisher.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    void openPolicy(){
        Intent newPage = new Intent(this, Policy.class);
        startActivity(newPage);
    }

    public void loadPreferences(){
        PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
    }
}
