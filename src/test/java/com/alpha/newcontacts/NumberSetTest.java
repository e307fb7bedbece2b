/*
 * Tests NumberSet, which takes the user's own number through IntlPhoneInput and confirms it in a
 * dialog. On confirmation it stores the number, dial code and gender, sends a five-digit code to
 * that number by SMS, and finishes with RESULT_OK. Before each test the SIM country is set to "us"
 * so the input preselects the United States. The last sent SMS is also cleared, so each test sees
 * only its own.
 */
package com.alpha.newcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.fernds.nmr.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NumberSetTest {
    private SharedPreferences sp;

    @Before
    public void simInUs() {
        Context app = RuntimeEnvironment.getApplication();
        // selectDeviceCountry prefers the SIM's country over the default locale, so this fixes the
        // starting country whatever locale the test machine has.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private static IntlPhoneInput input(NumberSet activity) {
        // Inside IntlPhoneInput, child 0 is the country Spinner and child 1 the number EditText,
        // the order in which they are added.
        return activity.findViewById(R.id.my_phone_input);
    }

    /** Types the number and presses "Set"; returns the confirm dialog, if one shows. */
    private static AlertDialog set(NumberSet activity, String number) {
        ((EditText) input(activity).getChildAt(1)).setText(number);
        activity.findViewById(R.id.but_set).performClick();
        // When the click shows no dialog, this is null, so an invalid number yields null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setSavesTheNumberAndSendsTheCodeToIt() {
        NumberSet activity = Robolectric.buildActivity(NumberSet.class).setup().get();
        // Building NumberSet alone starts ReadService.
        assertEquals(ReadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.radioFemale).performClick();
        // "201-555-0123" under the United States parses to the E.164 form +12015550123, which the
        // confirm message must show.
        AlertDialog dialog = set(activity, "201-555-0123");
        assertTrue(shadowOf(dialog).getMessage().toString().contains("+12015550123"));

        // Declining stores no number and sends no SMS.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sp.contains("num"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        press(set(activity, "201-555-0123"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("+12015550123", sp.getString("num", null));
        assertEquals("1", sp.getString("code", null));
        assertEquals("F", sp.getString("gender", null));
        // The empty default makes a missing code fail the five-digit match.
        String code = sp.getString("verificationCode", "");
        assertTrue(code.matches("\\d{5}"));
        assertEquals("+12015550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(code, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInvalidNumberIsRefused() {
        NumberSet activity = Robolectric.buildActivity(NumberSet.class).setup().get();
        // Empty text cannot be parsed, and "555-0123" has too few digits to be a valid US number.
        // In both cases getNumber returns null, so no dialog appears and nothing is stored or
        // sent.
        assertNull(set(activity, ""));
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        assertNull(set(activity, "555-0123"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertFalse(sp.contains("num"));

        activity.findViewById(R.id.but_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredNumberIsShownAndANewNumberOrCountryResetsItsCounters() {
        // "ctreateCount" is spelled as the app reads it. setNumber selects the stored number's
        // country, dial code 44, and getNumber turns the shown national form back into the same
        // E.164 string.
        sp.edit().putString("num", "+447400123456").putString("code", "44").putInt("ctreateCount", 5)
                .putInt("min", 1).putInt("max", 9).commit();
        NumberSet activity = Robolectric.buildActivity(NumberSet.class).setup().get();
        assertEquals(44, input(activity).getSelectedCountry().getDialCode());
        assertEquals("+447400123456", input(activity).getNumber());

        // "07400 123456" under dial code 44 gives back the stored +447400123456. Since the number
        // is unchanged, the counters and min are kept.
        press(set(activity, "07400 123456"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(5, sp.getInt("ctreateCount", -1));
        assertTrue(sp.contains("min"));

        // The new activity starts on the stored number's country. The loop switches to the United
        // States by the start of each Country's display text, and the last match wins.
        activity = Robolectric.buildActivity(NumberSet.class).setup().get();
        Spinner countries = (Spinner) input(activity).getChildAt(0);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).toString().startsWith("United States")) countries.setSelection(i);
        }
        press(set(activity, "201-555-0123"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", sp.getString("code", null));
        // A different country and number reset the count to 0 and remove min and max.
        assertEquals(0, sp.getInt("ctreateCount", -1));
        assertFalse(sp.contains("min") || sp.contains("max"));
    }
}
