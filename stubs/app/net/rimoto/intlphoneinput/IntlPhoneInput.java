/*
 * Stand-in for the international phone input widget, which no registry serves: written from
 * NumberSet's calls, a spinner of countries beside a number field, handing the number work to
 * libphonenumber.
 */
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class IntlPhoneInput extends LinearLayout {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final List<Country> countries = new ArrayList<Country>();
    private final Spinner spinner;
    private final EditText text;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String region : new TreeSet<String>(util.getSupportedRegions())) {
            countries.add(new Country(region, util.getCountryCodeForRegion(region)));
        }
        spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<Country>(context, android.R.layout.simple_spinner_dropdown_item, countries));
        text = new EditText(context);
        text.setInputType(InputType.TYPE_CLASS_PHONE);
        text.setHint("Phone number");
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** Selects the device's country: the SIM's, else the default locale's. */
    public void selectDeviceCountry() {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm == null ? null : tm.getSimCountryIso();
        select(TextUtils.isEmpty(region) ? Locale.getDefault().getCountry() : region);
    }

    private void select(String region) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).iso.equalsIgnoreCase(region)) {
                spinner.setSelection(i);
            }
        }
    }

    public Country getSelectedCountry() {
        return (Country) spinner.getSelectedItem();
    }

    /** The entered number in E.164 form when it is valid for the selected country, else null. */
    public String getNumber() {
        String region = getSelectedCountry().iso;
        try {
            PhoneNumber number = util.parse(text.getText().toString(), region);
            return util.isValidNumberForRegion(number, region) ? util.format(number, PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** Shows a stored E.164 number: selects its country and shows its national number. */
    public void setNumber(String e164) throws NumberParseException {
        PhoneNumber number = util.parse(e164, null);
        select(util.getRegionCodeForNumber(number));
        text.setText(util.format(number, PhoneNumberFormat.NATIONAL));
    }
}
