/*
 * Shows the package names kept by ExcludeStore and lets the user remove one from a context menu.
 * onResume reloads the list from a new ExcludeStore each time the activity comes to the front, so
 * the list is first filled there and not in onCreate. Removing a package writes to the store and
 * then reloads, which keeps list positions aligned with the store. The add button gets an
 * ExcludeAddListener built with this activity.
 */
package com.jalratec.nh;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import model.AppInfo;

public class ExcludeActivity extends android.support.v7.app.p implements
		AdapterView.OnItemClickListener {
	private ListView listView = null;
	private Button addButton;

	/**
	 * Replaced on every reload; context-menu positions index into it.
	 */
	private List excludedPackages = null;
	private List excludedCache = null;

	/**
	 * Builds a new adapter around the freshly read list instead of updating the old one.
	 */
	private void reloadExcludes() {
		excludedPackages = new ExcludeStore(this).getExcludedPackages();
		ExcludeAdapter appAdapter = new ExcludeAdapter(this,
				excludedPackages);

		this.listView.setAdapter(appAdapter);
		appAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int ID = item.getItemId();
		final int id = menuInfo.position;
		String selectedPackage = (String) excludedPackages.get(id);

		// Id 0 is the only item onCreateContextMenu adds.
		if (ID == 0) {
			new ExcludeStore(this).removeExcludedPackage(selectedPackage);
			// Reloads so the list and its positions match the store after the removal.
			reloadExcludes();
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.exclude_new);

		addButton = (Button) findViewById(R.id.add);
		addButton.setOnClickListener(new ExcludeAddListener(this));

		listView = (ListView) findViewById(R.id.nolist);
		listView.setOnItemClickListener(this);

		final View emptyView = findViewById(R.id.empty);
		this.listView.setEmptyView(emptyView);

		this.registerForContextMenu(this.listView);

		a().a(true);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		String packageName = (String) excludedPackages.get(position);
		AppInfo lbl = CommonApp.getAppInfo(this, packageName);
		// Uses an empty header when CommonApp.getAppInfo returns null for the package.
		final String appName = lbl == null ? "" : lbl.getName();
		menu.setHeaderTitle(appName);
		menu.add(0, 0, 0, R.string.remove);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (excludedPackages != null) {
			excludedPackages.clear();
		}
		if (excludedCache != null) {
			excludedCache.clear();
		}
		// onResume follows onCreate, so this is also where the list is first shown.
		reloadExcludes();
	}
}
