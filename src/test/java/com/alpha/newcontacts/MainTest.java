/*
 * Drives Main end to end under Robolectric. Each test types numbers, clicks a button, then runs
 * the Service1 intent that Main started on a built IntentService, and idles the main looper so the
 * broadcasts reach Main's receiver. Saved contacts are read back through the ContactsProvider
 * registered for the contacts authority.
 */
package com.alpha.newcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.fernds.nmr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;
    private App app;

    @Before
    public void startMain() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        app = (App) RuntimeEnvironment.getApplication();
        // AppSession is a singleton that outlives one activity, so items left from an earlier test
        // would otherwise still be in the list.
        AppSession.getInstance().items.clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Types the numbers, presses the button and runs the Service1 intent that Main started, as the host does. */
    private void press(int button, String numbers) {
        ((EditText) main.findViewById(R.id.numbers)).setText(numbers);
        main.findViewById(button).performClick();
        // getNextStartedService removes and returns the intent. If the click started nothing, the
        // intent is null and run fails on getComponent.
        run(shadowOf((Application) app).getNextStartedService());
    }

    private void run(Intent intent) {
        assertEquals(Service1.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, and idling afterwards delivers
        // the queued progress broadcasts before any assertion reads the screen.
        Robolectric.buildIntentService(Service1.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names and numbers of the contacts whose name starts with "~UNKNOWN~ ". */
    private List<String> contacts() {
        List<String> found = new ArrayList<String>();
        // Only contacts matching Service1.unknownPrefix are listed. Columns 1 and 2 give the name
        // and number, which are joined as name=number for comparison.
        Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Service1.unknownPrefix), null, null, null, null);
        while (cursor.moveToNext()) found.add(cursor.getString(1) + "=" + cursor.getString(2));
        cursor.close();
        return found;
    }

    private String shown() {
        return ((TextView) main.findViewById(R.id.progressText)).getText().toString();
    }

    @Test
    public void createSavesTheNumbersAsContacts() {
        press(R.id.but_create, "5550001\n 5550002 \n\n5550003\n");
        // Of the four lines, the empty one is skipped and " 5550002 " is trimmed, so three
        // contacts are saved. The free count falls from 100 to 97, one per saved number.
        assertEquals("[~UNKNOWN~ 1~3=5550003, ~UNKNOWN~ 1~2=5550002, ~UNKNOWN~ 1~1=5550001]", contacts().toString());
        assertTrue(new DatabaseHelper(app).containsNumber("5550002"));
        assertEquals(97, app.freeCount);
        assertFalse(App.isWorking);
        assertEquals("Contacts saved", ShadowToast.getTextOfLatestToast());
        // The last shown text is pinned exactly. 66 % is 2 of 3 as a truncated percentage: 2 * 100
        // / 3 = 66.
        assertEquals("Saving Number 5550001\n66 %     2/3", shown());
    }

    @Test
    public void savedNumbersAreSkippedAndTheFreeCountBounds() {
        press(R.id.but_create, "5550001");
        // 5550001 is already saved, so this run adds only 5550002, and the free count goes 100 - 1
        // - 1 = 98.
        press(R.id.but_create, "5550001\n5550002");
        assertEquals("[~UNKNOWN~ 1~1=5550001, ~UNKNOWN~ 2~2=5550002]", contacts().toString());
        assertEquals(98, app.freeCount);

        // With the free count at 1, Main keeps only 5550003. The contacts go from 2 to 3 and the
        // count from 1 to 0.
        app.freeCount = 1;
        press(R.id.but_create, "5550003\n5550004");
        assertEquals(3, contacts().size());
        assertEquals(0, app.freeCount);
    }

    @Test
    public void deleteRemovesTheCreatedContacts() {
        press(R.id.but_create, "5550001\n5550002\n5550003\n5550010\n5550011\n5550012\n5550013\n5550014\n5550015\n5550016\n5550017\n5550018");
        assertEquals(12, contacts().size());
        // The empty text is ignored for deleting. Every contact created above must be gone
        // afterwards.
        press(R.id.but_delete, "");
        assertEquals("[]", contacts().toString());
        assertEquals("Contacts deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingToSaveIsReportedWhileWorkingNothingStartsAndSettingsOpen() {
        // Whitespace-only input leaves the item list empty. The expected toast means the broadcast
        // carried RESULT_CANCELED or no result.
        press(R.id.but_create, " \n");
        assertEquals("Nothing was done", ShadowToast.getTextOfLatestToast());
        assertTrue(contacts().isEmpty());

        // isWorking is static, so it is reset right after the click and before any assertion that
        // could fail. Otherwise later tests would find their buttons blocked.
        App.isWorking = true;
        main.findViewById(R.id.but_delete).performClick();
        App.isWorking = false;
        // A null next service proves the delete click started nothing.
        assertNull(shadowOf((Application) app).getNextStartedService());

        main.findViewById(R.id.but_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFreeRunSavesEveryNumberAndKeepsTheFreeCount() {
        // The items are filled directly and the intent is built here, so Main's free-count cap
        // does not apply. The test expects the free count to stay at 100.
        AppSession.getInstance().items.add("5550001");
        AppSession.getInstance().items.add("5550002");
        run(new Intent(app, Service1.class).putExtra("isFree", true));
        assertEquals(2, contacts().size());
        assertEquals(100, app.freeCount);
    }
}
