/*
 * Runs queued jobs on a worker thread that either create contacts from the number list in
 * AppSession or delete contacts it made earlier, reporting progress by broadcast. onHandleIntent
 * picks the path from the isDelete and isFree extras. Created contacts are named from
 * unknownPrefix, a run counter kept in preferences and a position, and each number is recorded in
 * DatabaseHelper so later runs skip it. App.isWorking is set around each job, and sendProgress
 * broadcasts the shared progress, text, title and result fields, with isComplete marking the final
 * message.
 */
package com.alpha.newcontacts;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class Service1 extends IntentService {

	/**
	 * These fields are shared by the job methods and read by sendProgress at each broadcast.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private String lastMessage = "";
	private int progress = 0;
	private String progressText = "";
	private String Title = "Saving Number";
	private boolean isDelete = false;
	/**
	 * Every created contact's display name starts with this text, and deleteContacts finds
	 * contacts by it.
	 */
	public static String unknownPrefix = "~UNKNOWN~ ";
	/**
	 * Counts numbers skipped because they were already recorded; saveFreeNumbers resets it and
	 * credits it back to the quota.
	 */
	int skippedCount = 0;

	public Service1() {
		super("DownloadService");
	}

	private void sendProgress(int code, boolean fin) {
		// Receivers get the current field values; isComplete is true only on the final message of
		// a job that finished without an exception.
		Intent localIntent = new Intent("com.alpha.newcontacts.Main.receiver");
		localIntent.putExtra("progress", progress);
		localIntent.putExtra("progressText", progressText);
		localIntent.putExtra("Title", Title);
		localIntent.putExtra("isComplete", fin);
		localIntent.putExtra("isDelete", isDelete);
		localIntent.putExtra("result", code);
		sendBroadcast(localIntent);
	}

	/**
	 * A number already in the database is counted as skipped and neither inserted nor recorded
	 * again. Otherwise one batch inserts a raw contact with no account, then a name row and a
	 * mobile phone row linked to it by back reference to operation index 0. If the batch fails, a
	 * toast is shown, but the number is still recorded.
	 */
	private void saveContact(String name, String mobileNumber, DatabaseHelper dh) {
		if(dh.containsNumber(mobileNumber)) {
			Log.i("new Skip num", mobileNumber);
			skippedCount++;
			return;
		}
		Title = "Saving Number " + mobileNumber;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(
						ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		if (name != null) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		}
		if (mobileNumber != null) {
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		try {
			dh.insertNumber(mobileNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to 1 when no prefix is stored; startSaving runs incrementPrefix first, so a
	 * stored value exists when this is read.
	 */
	int getPrefix() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getInt("prefix", 1);
	}

	/**
	 * The prefix is raised before saving so each run uses a new counter, e.g. an empty store
	 * becomes 1 and names look like unknownPrefix + "1~5". A true isFree runs saveAllNumbers with
	 * no quota, false runs saveFreeNumbers. Any error, including the IllegalArgumentException for
	 * an empty list, clears the busy flag and broadcasts RESULT_CANCELED without completion.
	 */
	void startSaving(boolean isFree) {
		try {
			App.isWorking = true;
			incrementPrefix();
			if (isFree) saveAllNumbers(); else saveFreeNumbers();
			App.isWorking = false;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = Activity.RESULT_CANCELED;
			App.isWorking = false;
			sendProgress(resultCode, false);
		}
	}

	void incrementPrefix() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int n = sp.getInt("prefix", 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("prefix", ++n);
		ed.commit();
	}

	void startDelete() {
		isDelete = true;
		App.isWorking = true;
		Title = "Deleting created Contacts, please wait...";
		deleteContacts();
		App.isWorking = false;
	}

	/**
	 * Queries contacts through the filter URI with unknownPrefix and stores the match count in
	 * AppSession as text. For a row whose name starts with the prefix, it deletes every raw
	 * contact whose display name is LIKE prefix%i, where i counts the passes so far, so the first
	 * pass removes names ending in 0, the next those ending in 1, and so on for up to ten passes.
	 */
	void deleteContacts() {
		try {
			Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Service1.unknownPrefix);
			Cursor cur = getContentResolver().query(contactUri, null, null, null, null);
			// A null cursor ends the job with no broadcast at all.
			if (cur == null) return;
			int cnt = cur.getCount();
			AppSession.getInstance().setKey(""+cnt);
			if (cur.moveToFirst()) {
				int i = 0;
				do {
					String contactName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						if (contactName.startsWith(Service1.unknownPrefix)) {
						ContentResolver cr = getContentResolver();
						String where = "display_name LIKE '" + Service1.unknownPrefix + "%" + i + "'";
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(where, null).build());
						try {
							cr.applyBatch(ContactsContract.AUTHORITY, ops);
						} catch (Exception e) {
							e.printStackTrace();
						}
						i++;
						progress = i*10;
						Log.i("Progress = ", ""+progress);
						// Progress steps by 10 per pass, and the count is estimated as a tenth of
						// the total per pass, e.g. cnt 57 at i = 3 gives "30 %     15/57".
						progressText = progress+" %     "+(cnt/10)*i+"/"+cnt;
						resultCode = Activity.RESULT_OK;
						sendProgress(resultCode, false);
						// Stops after the pass for final digit 9, when progress reaches 100.
						if (i > 9) break;
						// Re-runs the query so the cursor reflects the rows just deleted before
						// moving on.
						cur.requery();
					}
				} while (cur.moveToNext());
			}
			cur.close();
			resultCode = Activity.RESULT_OK;
			sendProgress(resultCode, true);
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = Activity.RESULT_CANCELED;
			sendProgress(resultCode, false);
		}

		Log.i("Main", "delete Button");
	}

	/**
	 * Walks the list from the last item to the first, so item n-1 gets suffix n and item 0 gets
	 * suffix 1. The progress reported is the count done before the current item, e.g. with n = 4
	 * the broadcasts read 0, 25, 50 and 75 percent, and completion comes only with the final
	 * isComplete message.
	 */
	void saveAllNumbers() {
		int pr = getPrefix();
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		Log.i("Main", "create Button");
		// An empty list throws, so startSaving reports cancellation instead of completion.
		if (AppSession.getInstance().items.isEmpty()) throw new IllegalArgumentException();
		int n = AppSession.getInstance().items.size();
		for (int cnt = n; cnt > 0; cnt--) {
			saveContact(unknownPrefix + pr + "~" + cnt, AppSession.getInstance().items.get(cnt - 1), dh);
			resultCode = Activity.RESULT_OK;
			progress = n - cnt;
			int pro = (int) ((double) (n - cnt) / n * 100);
			Log.i("Progress = ", "" + pro);
			progressText = pro + " %     " + (n - cnt) + "/" + n;
			sendProgress(resultCode, false);
		}
		sendProgress(resultCode, true);
	}

	/**
	 * Same walk as saveAllNumbers, but it charges the App's freeCount quota. max is the quota left
	 * once all n items are charged, e.g. freeCount 50 and n 30 gives 20. At cnt 30, 20 and 10 it
	 * subtracts 10 and saves, so usage is persisted during the run; at the end the quota is reset
	 * to max plus the skipped duplicates, e.g. 20 + 4 = 24.
	 */
	void saveFreeNumbers() {
		skippedCount = 0;
		int pr = getPrefix();
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		Log.i("Main", "create Button");
		if (AppSession.getInstance().items.isEmpty()) throw new IllegalArgumentException();
		int n = AppSession.getInstance().items.size();
		// Computed before any interim decrement, so the final quota does not depend on them.
		int max = ((App)getApplication()).freeCount - n; //to keep max
		for (int cnt = n; cnt > 0; cnt--) {
			saveContact(unknownPrefix + pr + "~" + cnt, AppSession.getInstance().items.get(cnt - 1), dh);
			resultCode = Activity.RESULT_OK;
			progress = n - cnt;
			int pro = (int) ((double) (n - cnt) / n * 100);
			Log.i("Progress = ", "" + pro);
			progressText = pro + " %     " + (n - cnt) + "/" + n;
			sendProgress(resultCode, false);
			if (cnt > 1 && (cnt)%10 == 0) {
				((App)getApplication()).freeCount = ((App)getApplication()).freeCount - 10;
				((App)getApplication()).saveFreeCount();
			}
		}
		((App)getApplication()).freeCount = max + skippedCount;
		// Duplicates were not charged, so skippedCount is given back; a list larger than the quota
		// makes max negative, hence the floor at 0.
		if (((App)getApplication()).freeCount < 0) ((App)getApplication()).freeCount = 0;
		((App)getApplication()).saveFreeCount();
		sendProgress(resultCode, true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Intents without extras are ignored; isDelete true deletes, otherwise isFree, default
		// false, picks the saving path.
		if (extras == null) return;

		if (extras.getBoolean("isDelete", false)) {
			startDelete();
		} else {
			startSaving(extras.getBoolean("isFree", false));
		}
	}
}
