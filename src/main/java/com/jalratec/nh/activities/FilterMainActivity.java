/*
 * Shows the pattern filters of one package, or of the global "all" entry, and lets the user add,
 * edit, delete and search them. The intent extras pkg and app pick the package and the title text.
 * FilterUpdateTask then runs REFRESH for that package, and receives a DELETE command with package
 * and pattern for removals. Edits reuse the add path: the old filter is deleted, then
 * FilterDialogClickListener in mode 0 handles the same OK click. The two static view fields are
 * overwritten each time a dialog is built.
 */
package com.jalratec.nh.activities;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.R;

import java.util.ArrayList;

import app.list.AppListAdapter;
import model.FilterEntry;

public class FilterMainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener{

    private ListView listView;
    AppListAdapter adapter;
    ArrayList items;
    /**
     * "all" stands for a global filter, and the dialog's global box maps onto it.
     */
    String packageName ="all";
    private String appName = "global";

    /**
     * These are static, so each dialog build replaces them with the new dialog's views. The edit
     * dialog's OK handler reads them at click time, not at build time.
     */
    static EditText patternEdit;
    static CheckBox globalCheckBox;

    /**
     * Shows the pattern dialog filled with an existing filter; OK saves a changed pattern or
     * global box by deleting the filter and adding the edited one through the add listener.
     */
    private void showFilterDialog(String pkg, String pattern){
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.new_filter, null);
        builder.setView(dialogView);
        patternEdit =
                (EditText) dialogView.findViewById(R.id.patternValue);
        globalCheckBox = (CheckBox) dialogView.findViewById(R.id.global);

        patternEdit.setText(pattern);
        // The global box starts ticked only when the filter belongs to "all", compared
        // case-insensitively.
        globalCheckBox.setChecked(pkg.equalsIgnoreCase("all"));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // A ticked global box saves under "all" and an unticked one under this screen's
            // package, so an edit can move a filter between the two.
            String newPkg = globalCheckBox.isChecked() ? "all" : packageName;
            // Only a real change rewrites the filter. The new text is trimmed before comparing, so
            // editing "abc" to "abc " counts as unchanged and nothing is sent.
            if (!newPkg.equals(pkg) || !patternEdit.getText().toString().trim().equals(pattern)) {
                // The old filter is deleted first; the listener then gets the same dialog and
                // button as if the add dialog's button had been pressed.
                new FilterUpdateTask(this, this).execute(new String[] {"DELETE", pkg, pattern});
                new FilterDialogClickListener(this, 0).onClick(dialog, which);
            }
        });

        builder.create().show();
    }

    static void showAddDialog(FilterMainActivity activity) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.new_filter, null);
        builder.setView(dialogView);
        patternEdit =
                (EditText) dialogView.findViewById(R.id.patternValue);
        globalCheckBox = (CheckBox) dialogView.findViewById(R.id.global);
        // Nothing is deleted on this path, so the listener only adds.
        builder.setPositiveButton(R.string.action_add, new FilterDialogClickListener(activity, 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        if (adapter==null) return;

        int position=listView.getPositionForView(checkBox);

        // Position indexes the adapter's filtered list, because a search can hide rows from items.
        ArrayList filtered = adapter.getFilteredItems();
        if (position!=ListView.INVALID_POSITION) {
            FilterEntry entry= (FilterEntry) filtered.get(position);
            entry.setChecked(isChecked);
            filtered.set(position, entry);

            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        int position = info.position;
        // Reads the entry from the list view, so the position matches the rows as currently shown.
        FilterEntry entry= (FilterEntry) listView.getItemAtPosition(position);
        final String pkg = entry.getPackageName();
        final String pattern = entry.getPattern();
        // Id 0 edits and id 1 deletes, matching the items onCreateContextMenu adds; any other id
        // does nothing.
        switch (menuItemIndex)
        {
            case 0:
                showFilterDialog(pkg, pattern);
                break;
            case 1:
                new FilterUpdateTask(this, this).execute(new String[] {"DELETE", pkg, pattern});
                break;

        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_main);


        Intent intent = getIntent();
        if (intent.hasExtra("pkg")) {
            // Without the extras the "all" and "global" defaults stay.
            packageName =intent.getStringExtra("pkg");
            appName = intent.getStringExtra("app");

        }

        Button btn = findViewById(R.id.clear);
        btn.setOnClickListener(new NavClickListener(this, 2));

        listView = findViewById(R.id.nolist);  View emptyView=findViewById(R.id.empty);  listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        setTitle(appName + " - "+ getString(R.string.filter_list));
        items = new ArrayList();
        // Adapter mode 1 is also the mode the search listener gets in onCreateOptionsMenu.
        adapter = new AppListAdapter(this, R.layout.filter_item, items, 1);
        listView.setAdapter(adapter);
        // REFRESH loads only this screen's package, which stays "all" when the intent had no pkg
        // extra.
        new FilterUpdateTask(this, this).execute(new String[] {"REFRESH", packageName});

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        FilterEntry entry= (FilterEntry) items.get(position);
        menu.add(0, 0, 0, R.string.filter_new_title);
        menu.add(0, 1, 0, R.string.action_delete);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.search);
        item.setIcon(R.drawable.search).setActionView(R.layout.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
        // The search listener is given mode 1, the same mode as the adapter.
        searchView.setOnQueryTextListener(new SearchTextListener(this, 1));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View itemView, int position, long id)
    {
        // A plain tap opens the same edit dialog as the context menu's first item.
        FilterEntry entry = (FilterEntry) parent.getItemAtPosition(position);

        final String pattern = entry.getPattern();
        showFilterDialog(entry.getPackageName(), pattern);
    }
}
