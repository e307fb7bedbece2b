/*
 * Main collects the typed numbers into the shared AppSession item list, capped at App's free
 * count, and starts Service1 with extras saying whether to delete and whether the run is free.
 * While resumed it listens for the "com.alpha.newcontacts.Main.receiver" action and copies each
 * broadcast's progress, title and text onto the screen. It toasts when nothing was done or when a
 * run completes. Both buttons that start Service1 do nothing while App.isWorking is set.
 */
package com.alpha.newcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fernds.nmr.R;

import java.util.ArrayList;

/**
 * The launcher: takes the numbers to save, starts Service1 to save or delete the contacts and shows
 * the progress that it broadcasts.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {
	EditText numbers;
	ProgressBar progressBar;
	TextView progressText;

	/**
	 * A broadcast without a "result" extra counts as RESULT_CANCELED and toasts "Nothing was
	 * done". The saved or deleted toast needs a result other than RESULT_CANCELED and isComplete
	 * set to true.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			progressBar.setProgress(intent.getIntExtra("progress", 0));
			progressText.setText(intent.getStringExtra("Title") + "\n" + intent.getStringExtra("progressText"));
			if (intent.getIntExtra("result", RESULT_CANCELED) == RESULT_CANCELED) {
				Toast.makeText(Main.this, "Nothing was done", Toast.LENGTH_SHORT).show();
			} else if (intent.getBooleanExtra("isComplete", false)) {
				Toast.makeText(Main.this, intent.getBooleanExtra("isDelete", false) ? "Contacts deleted" : "Contacts saved", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The shared list is cleared first so numbers from an earlier run do not carry over. Blank
	 * lines are dropped, each kept line is trimmed, and lines past the free count are ignored.
	 * Example: " 5550002 \n\n5550003" with freeCount 100 gives [5550002, 5550003] and a bar
	 * maximum of 2.
	 */
	void createContacts() {
		ArrayList<String> items = AppSession.getInstance().items;
		items.clear();
		int freeCount = ((App) getApplication()).freeCount;
		for (String line : numbers.getText().toString().split("\n")) {
			if (!TextUtils.isEmpty(line.trim()) && items.size() < freeCount) items.add(line.trim());
		}
		progressBar.setMax(items.size());
		startService(new Intent(this, Service1.class).putExtra("isDelete", false).putExtra("isFree", false));
	}

	/**
	 * No item list is built for deleting, so the bar maximum is fixed at 100 rather than a count
	 * of items.
	 */
	void deleteContacts() {
		progressBar.setMax(100);
		startService(new Intent(this, Service1.class).putExtra("isDelete", true));
	}

	@Override
	public void onClick(View v) {
		// While App.isWorking is true, clicks that would start Service1 are dropped, not queued.
		switch (v.getId()) {
			case R.id.but_create:
				if (!App.isWorking) createContacts();
				break;
			case R.id.but_delete:
				if (!App.isWorking) deleteContacts();
				break;
			case R.id.but_settings:
				startActivity(new Intent(this, SettingActivity.class));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setSupportActionBar(findViewById(R.id.toolbar));
		numbers = findViewById(R.id.numbers);
		progressBar = findViewById(R.id.progressBar);
		progressText = findViewById(R.id.progressText);
		findViewById(R.id.but_create).setOnClickListener(this);
		findViewById(R.id.but_delete).setOnClickListener(this);
		findViewById(R.id.but_settings).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// the activity is paused are not shown.
		registerReceiver(receiver, new IntentFilter("com.alpha.newcontacts.Main.receiver"));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}
}
