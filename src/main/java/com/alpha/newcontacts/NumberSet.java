/*
 * Lets the user enter their own phone number, stores it in default shared preferences with the
 * dial code and a gender choice, then texts a verification code to that same number. The Set
 * button runs validateAndConfirm, which checks the length and shows a confirmation dialog;
 * pressing OK there calls submitNumber, which saves the settings, sends the SMS and finishes with
 * RESULT_OK only if sending did not throw. The code is kept under one preference key so
 * ReadService, started from onCreate, can match incoming messages against it. A banner ad is
 * loaded and then paused, resumed and destroyed along with the activity.
 */
package com.alpha.newcontacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fernds.nmr.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.security.SecureRandom;

import net.rimoto.intlphoneinput.Country;
import net.rimoto.intlphoneinput.IntlPhoneInput;

public class NumberSet extends AppCompatActivity implements View.OnClickListener {
	IntlPhoneInput phoneInput;
	AdView adView;

	/**
	 * The body is the code from getVerificationCode. Any exception becomes a toast and false,
	 * which stops submitNumber from closing the screen. True only means sendTextMessage returned
	 * without throwing, since no sent or delivery intents are passed.
	 */
	boolean sendSms(String number) {
		try {
			SmsManager smgr = SmsManager.getDefault();
			smgr.sendTextMessage(number, null, getVerificationCode(), null, null);
			Log.i("NumberSet", "Sms send");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "SMS not sent", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * New values are compared with the stored ones before being overwritten: a different number
	 * resets ctreateCount to 0, and a different dial code removes min and max. On first use
	 * nothing is stored yet, so nothing is reset. All changes, including gender from the radio
	 * button, go out in one synchronous commit.
	 */
	void saveSettings(String number, String cont_code) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		if (!TextUtils.isEmpty(sp.getString("num", null))) {
			if(!sp.getString("num", "").equals(number)) ed.putInt("ctreateCount", 0);
		}
		if (!TextUtils.isEmpty(sp.getString("code", null))) {
			if(!sp.getString("code", "").equals(cont_code)){
				ed.remove("min");
				ed.remove("max");
			}
		}
		ed.putString("num", number);
		ed.putString("code", cont_code);
		ed.putString("gender", getGender());
		ed.commit();
	}

	void loadAd(){
		// The two test device ids from string resources are added so those devices receive test
		// ads.
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				// This is how to add test ID's
				.addTestDevice(getString(R.string.test_device))
				.addTestDevice(getString(R.string.test_device1))
				.build();
		adView.loadAd(adRequest);
	}

	void showConfirmDialog() {
		// The number is read here only for the message; submitNumber reads the field again when OK
		// is pressed, and EDIT just closes the dialog so the user stays on the form.
		final String mobileNumber = phoneInput.getNumber();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						submitNumber();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		// Built as HTML so the number shows in bold once passed through Html.fromHtml.
		String pm = "We will be verifying the phone number:<br><br><b>"+mobileNumber+"</b><br><br>" +
				"Your network might charge you for sending SMS<br>" +
				"Is this Ok,or would you like to edit the number?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml(pm)).setPositiveButton("OK", dialogClickListener)
				.setNegativeButton("EDIT", dialogClickListener).show();
	}

	void submitNumber() {
		String mobileNumber = phoneInput.getNumber();
		Country country = phoneInput.getSelectedCountry();
		// Settings are saved before the SMS is tried, so they persist even when sending fails and
		// the screen stays open; the dial code is stored as text, e.g. 44 becomes "44".
		saveSettings(mobileNumber, "" + country.getDialCode());
		Log.i("Num " + mobileNumber, "cc " + country.getDialCode());
		if (!sendSms(mobileNumber)) return;
		setResult(RESULT_OK, new Intent());
		finish();
	}

	void validateAndConfirm(){
		if (isValidNumber()) showConfirmDialog();
		else {
			Toast.makeText(this, "Invalid Phone Number", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any text longer than four characters passes, e.g. "12345" is accepted while "1234" or an
	 * empty field is rejected; no other format check is made here.
	 */
	boolean isValidNumber(){
		String num = phoneInput.getNumber();
		if (!TextUtils.isEmpty(num)) {
			if (num.length() > 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The code is created once and reused afterwards. nextInt(90000) returns 0 to 89999, so adding
	 * 10000 gives a five-digit value from 10000 to 99999. It is committed synchronously so that
	 * ReadService, which reads the same key, sees it before the SMS arrives.
	 */
	public String getVerificationCode() {
		String code;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (!sp.contains("verificationCode")) {
			SecureRandom random = new SecureRandom();
			int n = 10000 + random.nextInt(90000);
			code = ""+n;
			sp.edit().putString("verificationCode", code).commit();
		} else {
			code = sp.getString("verificationCode", null);
		}
		return code;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.but_set:
				validateAndConfirm();
				break;
			case R.id.but_cancel:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.numberset);

		Toolbar toolbar_search = findViewById(R.id.toolbar_search);
		setSupportActionBar(toolbar_search);
		setTitle("Set Number");

		AppCompatButton but_set = findViewById(R.id.but_set);
		but_set.setOnClickListener(this);
		AppCompatButton but_cancel = findViewById(R.id.but_cancel);
		but_cancel.setOnClickListener(this);
		phoneInput = findViewById(R.id.my_phone_input);
		// The device's country is selected first, then any stored number is filled in; errors from
		// setNumber are ignored and the field keeps its prior state.
		phoneInput.selectDeviceCountry();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (!TextUtils.isEmpty(sp.getString("num", null))) {
			try{
				phoneInput.setNumber(sp.getString("num", ""));
			}catch (Exception e){}
		}

		loadAd();
		// Starting ReadService registers its SMS receiver before any code is sent, so the incoming
		// verification message can be matched.
		startService(new Intent(this, ReadService.class));
	}

	@Override
	public void onDestroy() {
		// Each lifecycle hook passes the call to the ad view only when it exists, before calling
		// the superclass.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	String getGender(){
		RadioButton rm=findViewById(R.id.radioMale);
		String g;
		// Any state other than the male button being checked, including no selection, gives "F".
		if(rm.isChecked())g="M"; else g="F";
		return g;
	}
}
