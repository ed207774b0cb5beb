/*
 * Lists app entries that each have a checkbox, with a clear button. onCreate binds the entries
 * list to an AppMainAdapter and starts LoadAppsTask with 0, while clearApps starts the same task
 * with 1. Checkbox changes are written into the adapter's item at that row, and search queries go
 * to an AppMainSearchListener.
 */
package com.jalratec.nh;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

public class AppMainActivity extends android.support.v7.app.p implements
		CompoundButton.OnCheckedChangeListener {
	private ListView listView = null;
	private Button clearButton;
	private final int modeAll = 0;
	private final int modeToday = 1;

	/**
	 * Same list instance as the adapter's backing list.
	 */
	ArrayList entries;
	AppMainAdapter adapter;

	/**
	 * Passes 1, where onCreate passes 0; the task receives the activity twice.
	 */
	static void clearApps(AppMainActivity activity) {
		new LoadAppsTask(activity, activity)
				.execute(1);
	}

	@Override
	public void onCheckedChanged(android.widget.CompoundButton buttonView,
			boolean isChecked) {
		// Checkbox events can arrive before onCreate has built the adapter.
		if (adapter == null) {
			return;
		}

		// The selection row
		int position = listView.getPositionForView(buttonView);

		ArrayList list = adapter.getItems();

		// Ignores checkboxes that are not within a visible row.
		if (position != ListView.INVALID_POSITION) {
			AppEntry item = (AppEntry) list
					.get(position);
			item.setChecked(isChecked);
			// Writes the same item back and redraws, so the checked state persists across view
			// recycling.
			list.set(position, (Object) item);
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_main);

		clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(new AppMainClearListener(this));

		listView = (ListView) findViewById(R.id.nolist);

		final View emptyView = findViewById(R.id.empty);
		this.listView.setEmptyView(emptyView);

		this.registerForContextMenu(this.listView);

		a().a(true);

		entries = new ArrayList();
		// The adapter is created empty; LoadAppsTask then starts with argument 0.
		adapter = new AppMainAdapter(this, entries);

		listView.setAdapter(adapter);

		new LoadAppsTask(this, this)
				.execute(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem searchItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.search);
		searchItem.setIcon(R.drawable.search);
		searchItem.setActionView(R.layout.search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// AppMainSearchListener is built with this activity and handed to the SearchView, which
		// becomes the search item's action view.
		SearchView sv = new SearchView(this.a().e());
		android.support.v4.view.n
				.a(searchItem);
		android.support.v4.view.n.a(
				searchItem, sv);
		sv.a(new AppMainSearchListener(this));
		return true;
	}
}
