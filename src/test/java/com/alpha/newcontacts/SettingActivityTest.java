/*
 * Tests SettingActivity and Policy under Robolectric. It checks the toolbar title, the count of
 * preference entries, the intent each preference click starts, finishing on home, and the policy
 * WebView's URL and error toast.
 */
package com.alpha.newcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fernds.nmr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    static void click(SettingActivity activity, String key) {
        // The preference fragment sits in R.id.content_frame of the platform FragmentManager.
        // click calls a preference's click listener directly instead of going through the list
        // view, and NumberServerTest shares it.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference preference = fragment.findPreference(key);
        // A preference without a click listener makes this line throw NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Share and contact are wrapped in a chooser. The action is checked before the wrapped intent
     * is taken from EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensWithToolbarAndPreferences() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("Settings", toolbar.getTitle());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(7, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void eachActionStartsWhatItShould() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        click(activity, "more");
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // once and in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:ExampleStudio", intent.getDataString());

        click(activity, "rate");
        assertEquals("market://details?id=com.fernds.nmr", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "share");
        intent = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Only the ending of the shared text is pinned, not its wording before the store link.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.fernds.nmr"));

        click(activity, "contact");
        intent = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getScheme());
        // For a mailto URI the scheme-specific part is the address alone.
        assertEquals("contact@mail.example", intent.getData().getSchemeSpecificPart());

        click(activity, "changeNum");
        assertEquals(NumberSet.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity, "privacy");
        assertEquals(Policy.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Home must be handled, returning true, and must finish the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyLoadsItsPageAndToastsALoadError() {
        Policy policy = Robolectric.buildActivity(Policy.class).setup().get();
        // The test expects the WebView to be the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://contacts-service.example/privacyNewContacts.html", shadowOf(webView).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The expected toast text is the error description
        // passed in.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://contacts-service.example/privacyNewContacts.html");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }
}
