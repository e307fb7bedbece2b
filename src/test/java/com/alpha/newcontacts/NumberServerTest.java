/*
 * Points the JVM's http and https proxy properties at a local NumberServer, so the app's network
 * requests reach it whatever host they name. Setup stores a device ANDROID_ID and the number,
 * country code and gender preferences that the app sends. Each test waits for Volley's main-looper
 * delivery with await, then checks the server's stored numbers and request count.
 */
package com.alpha.newcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.NumberServer;

/** What reaches the number server: verifying and saving the own number, and removing it. */
@RunWith(RobolectricTestRunner.class)
public class NumberServerTest {
    private NumberServer server;
    private Application app;
    private SharedPreferences sp;

    @Before
    public void startServer() throws Exception {
        server = new NumberServer();
        proxy(server.port());
        app = RuntimeEnvironment.getApplication();
        // This is the value DeviceKey reads. The server is expected to receive it as "key".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so activities built later in the test read these values.
        sp.edit().putString("num", "+12015550123").putString("code", "1").putString("gender", "F").commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * A fresh NumberServer is made before each test, so the port is set again each time, for both
     * schemes.
     */
    private static void proxy(int port) {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + port);
        }
    }

    /** Idles the main looper, where Volley delivers, until done or ten seconds have passed. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The do-while idles at least once even when done is already true. If ten seconds pass,
        // await returns without failing and the following assertions report the problem.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.call() && System.currentTimeMillis() < deadline);
    }

    /** A GSM SMS-DELIVER PDU from +15551234567 whose body, in UCS-2, is text. */
    private static byte[] pdu(String text) throws Exception {
        byte[] head = {0, 4, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 8, 0x62, 0x21, (byte) 0x81, 0x32, 0, 0, 0};
        byte[] body = text.getBytes("UTF-16BE");
        byte[] pdu = new byte[head.length + 1 + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        // The byte after the head is the body's byte count. Example: "48213" is 10 bytes in
        // UTF-16BE, so that byte is 10 and the PDU is 19 + 1 + 10 = 30 bytes long.
        pdu[head.length] = (byte) body.length;
        System.arraycopy(body, 0, pdu, head.length + 1, body.length);
        return pdu;
    }

    private void receiveSms(String text) throws Exception {
        // "pdus" holds an Object[] of byte arrays, the shape of the platform's SMS_RECEIVED
        // extras. Idling delivers the broadcast to registered receivers.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu(text)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theVerificationSmsSavesTheNumberOnTheServer() throws Exception {
        sp.edit().putString("verificationCode", "48213").commit();
        // Building NumberSet starts ReadService, and creating it from that intent has it running
        // before the messages arrive.
        Robolectric.buildActivity(NumberSet.class).setup();
        Robolectric.buildService(ReadService.class, shadowOf(app).getNextStartedService()).create();

        // The first message does not match the stored code "48213", so it must not cause a
        // request. The second one matches.
        receiveSms("12345");
        receiveSms("48213");
        await(() -> server.numbers.containsKey("12015550123"));
        // The extra pause gives any second request time to arrive before the count is checked to
        // be exactly 1.
        Thread.sleep(300);
        assertEquals(1, server.requests.get());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("num", "+12015550123");
        expected.put("cc", "1");
        expected.put("gender", "F");
        expected.put("verified", "yes");
        expected.put("key", "a1b2c3d4e5f60718");
        assertEquals(expected, server.numbers.get("12015550123"));
    }

    /**
     * The "remove" preference is clicked through SettingActivityTest.click, then one button of the
     * resulting confirm dialog is pressed and the looper idled.
     */
    private void confirmRemove(int button) {
        SettingActivityTest.click(Robolectric.buildActivity(SettingActivity.class).setup().get(), "remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeDeletesTheNumberFromTheServer() throws Exception {
        Map<String, String> kept = new HashMap<String, String>();
        kept.put("key", "a1b2c3d4e5f60718");
        server.numbers.put("12015550123", kept);

        // Declining must not start a progress dialog or any request.
        confirmRemove(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        confirmRemove(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> "Number Removed !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Number Removed !", ShadowToast.getTextOfLatestToast());
        // After the server's answer the toast shows, the progress dialog is closed, and the
        // pre-stored entry is gone after one request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.numbers.isEmpty());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void aRemovalThatCannotBeDoneIsNotReportedAsDone() throws Exception {
        // With no stored number there must be no showing progress dialog.
        sp.edit().remove("num").commit();
        confirmRemove(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // The server holds no entry for this number, so the one request cannot remove anything.
        // The dialog must close without the "Number Removed !" toast.
        sp.edit().putString("num", "+12015550123").commit();
        confirmRemove(AlertDialog.BUTTON_POSITIVE);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.requests.get());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerClosesTheProgressWithoutAToast() throws Exception {
        // With the server stopped, the proxy port refuses connections. The error path must still
        // close the progress dialog and show no toast.
        server.stop();
        confirmRemove(AlertDialog.BUTTON_POSITIVE);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
