/*
 * Lists notification filters, each a pattern with a scope that is either "all" or one package, and
 * lets the user add, edit and delete them. onCreate scopes the screen to the "pkg" and "app"
 * extras when "pkg" is present, otherwise to the global scope, then starts LoadFiltersTask with
 * "REFRESH". The add and edit dialogs inflate the new_filter layout and store its pattern field
 * and global checkbox in static fields, which the edit handler reads when OK is pressed. An edit
 * is done as a "DELETE" task for the old scope and pattern, followed by an add.
 */
package com.jalratec.nh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class FilterMainActivity extends android.support.v7.app.p implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private ListView listView = null;
	private Button clearButton;
	/**
	 * The first argument passed to LoadFiltersTask; "DELETE" is followed by scope and pattern,
	 * "REFRESH" by the scope.
	 */
	private final String actionRefresh = "REFRESH";
	private final String actionAdd = "ADD";
	private final String actionDelete = "DELETE";

	/**
	 * Overwritten by each dialog that is shown, so they hold the views of the most recent one.
	 */
	static EditText patternField;
	static CheckBox globalCheckBox;
	/**
	 * Scope value for filters that apply to every app; it is also the default packageName.
	 */
	public static String allScope = "all";

	/**
	 * Replaced by the "pkg" extra in onCreate when the intent carries one.
	 */
	String packageName = allScope;
	/**
	 * Title prefix used when no "pkg" extra is given.
	 */
	private String appName = "global";

	ArrayList filters;
	FilterAdapter filterAdapter;

	private void showEditFilterDialog(String scope, String pattern) {
		android.support.v7.app.o builder = new android.support.v7.app.o(this);
		builder.b();
		LayoutInflater factory = getLayoutInflater();
		final View entryView = factory.inflate(R.layout.new_filter, null);
		builder.b(entryView);
		FilterMainActivity.patternField = (EditText) entryView
				.findViewById(R.id.patternValue);
		FilterMainActivity.globalCheckBox = (CheckBox) entryView
				.findViewById(R.id.global);

		FilterMainActivity.patternField.setText(pattern);
		// The box starts ticked when the old scope equals "all", ignoring case.
		FilterMainActivity.globalCheckBox.setChecked(scope.equalsIgnoreCase(allScope));
		// OK saves a changed pattern or global box: the filter is deleted and the add listener
		// stores the edited one.
		builder.a(R.string.ok, (dialog, which) -> {
			String newScope = FilterMainActivity.globalCheckBox.isChecked() ? allScope : packageName;
			// Compares the trimmed field text with the old pattern. Example: old pattern "sale"
			// with field " sale " and an unchanged box counts as no change, so nothing runs.
			// Ticking the box on a package filter makes newScope "all", which triggers delete and
			// add.
			if (!newScope.equals(scope) || !FilterMainActivity.patternField.getText().toString().trim().equals(pattern)) {
				new LoadFiltersTask(this, this).execute(actionDelete, scope, pattern);
				new AddFilterListener(this).onClick(dialog, which);
			}
		});
		builder.e();
	}

	/**
	 * Opens with empty fields; pressing the add button goes to AddFilterListener, given the
	 * activity.
	 */
	static void showAddFilterDialog(FilterMainActivity activity) {
		android.support.v7.app.o builder = new android.support.v7.app.o(activity);
		builder.b();
		LayoutInflater factory = activity.getLayoutInflater();
		final View entryView = factory.inflate(R.layout.new_filter, null);
		builder.b(entryView);
		FilterMainActivity.patternField = (EditText) entryView
				.findViewById(R.id.patternValue);
		FilterMainActivity.globalCheckBox = (CheckBox) entryView
				.findViewById(R.id.global);
		builder.a(R.string.action_add, new AddFilterListener(activity));
		builder.c();
		builder.e();
	}

	@Override
	public void onCheckedChanged(android.widget.CompoundButton buttonView,
			boolean isChecked) {
		if (filterAdapter == null) {
			return;
		}
		// The selection row
		int position = listView.getPositionForView(buttonView);

		ArrayList list = filterAdapter.getItems();

		// Ignores checkboxes that are not within a visible row.
		if (position != ListView.INVALID_POSITION) {
			FilterEntry item = (FilterEntry) list
					.get(position);
			item.setChecked(isChecked);
			list.set(position, (Object) item);
			filterAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int ID = item.getItemId();
		final int id = menuInfo.position;

		// The position indexes filters, which is the list backing the adapter.
		FilterEntry e = (FilterEntry) filters.get(id);
		String scope = e.getScope();
		String pattern = e.getPattern();

		switch (ID) {
			// Id 0 edits and id 1 deletes, matching the items added in onCreateContextMenu.
			case 0:
				showEditFilterDialog(scope, pattern);
				break;
			case 1:
				new LoadFiltersTask(this, this)
						.execute(actionDelete, scope, pattern);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.filter_main);

		Intent myIntent = getIntent();

		// "app" is read only when "pkg" is present, so both defaults are kept together otherwise.
		if (myIntent != null && myIntent.hasExtra("pkg")) {
			packageName = myIntent.getStringExtra("pkg");
			appName = myIntent.getStringExtra("app");
		}

		clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(new FilterClearListener(this));

		listView = (ListView) findViewById(R.id.nolist);

		final View emptyView = findViewById(R.id.empty);
		this.listView.setEmptyView(emptyView);

		this.registerForContextMenu(this.listView);

		a().a(true);
		// Example: without extras the title becomes "global - " followed by the filter-list
		// string.
		setTitle(appName + " - " + this.getString(R.string.filter_list));

		filters = new ArrayList();
		filterAdapter = new FilterAdapter(this, filters);
		listView.setAdapter(filterAdapter);

		// Loads only filters for this scope, which is "all" when no package was given.
		new LoadFiltersTask(this, this)
				.execute(actionRefresh, packageName);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		filters.get(position);
		// Item ids 0 and 1 are handled in onContextItemSelected.
		menu.add(0, 0, 0, R.string.filter_new_title);
		menu.add(0, 1, 0, R.string.action_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem searchItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.search);
		searchItem.setIcon(R.drawable.search);
		searchItem.setActionView(R.layout.search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		SearchView sv = new SearchView(this.a().e());
		android.support.v4.view.n
				.a(searchItem);
		android.support.v4.view.n.a(
				searchItem, sv);
		sv.a(new FilterSearchListener(this));
		return true;
	}

	@Override
	public void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {
		// Opens the same edit dialog as context item 0.
		FilterEntry entry = (FilterEntry) parent
				.getItemAtPosition(position);
		String pattern = entry.getPattern();
		String scope = entry.getScope();
		showEditFilterDialog(scope, pattern);
	}
}
