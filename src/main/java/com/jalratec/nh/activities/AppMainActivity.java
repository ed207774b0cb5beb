/*
 * Shows a checkable list of AppEntry rows through an AppListAdapter built for group 0, loads it in
 * the background with AppLoadTask, and lets the user tick rows one at a time, tick all of them, or
 * narrow the list with a search box. onCreate must run before any checkbox or menu callback,
 * because those callbacks read the adapter and the items list it creates. The adapter and the
 * select-all action share that same items list. The clear button goes to NavClickListener with
 * mode 0.
 */
package com.jalratec.nh.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.R;

import java.util.ArrayList;

import app.list.AppListAdapter;
import model.AppEntry;

public class AppMainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private ListView listView;
    AppListAdapter adapter;
    /**
     * Raw list handed to the adapter, which the select-all action walks directly.
     */
    ArrayList items;
    public static final int DEFAULT_GROUP = 0;

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

        if (adapter==null) return;

        // Maps the toggled checkbox back to its row. INVALID_POSITION comes back when the view is
        // not part of a list row, and then nothing changes.
        int position=listView.getPositionForView(checkBox);

        // Position indexes the adapter's filtered list, not items, because a search can narrow the
        // rows. For example, with 3 of 10 entries shown, position 1 is the second shown entry.
        ArrayList filtered = adapter.getFilteredItems();
        if (position!=ListView.INVALID_POSITION) {
            AppEntry entry= (AppEntry) filtered.get(position);
            entry.setChecked(isChecked);
            filtered.set(position, entry);

            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_main);

        Button btn = findViewById(R.id.clear);
        btn.setOnClickListener(new NavClickListener(this, 0));

        listView = findViewById(R.id.nolist);
        View emptyView=findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        registerForContextMenu(listView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        items = new ArrayList();
        adapter = new AppListAdapter(this, R.layout.app_item, items, DEFAULT_GROUP);

        listView.setAdapter(adapter);

        // Group 0 goes to both the adapter and the load task, so both work on the same group.
        new AppLoadTask(this, this).execute(DEFAULT_GROUP);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.search);
        item.setIcon(R.drawable.search).setActionView(R.layout.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchTextListener(this, 0));

        menu.add(Menu.NONE, 8, Menu.NONE, R.string.select_all);

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case 8:
                // Ticks every entry in the full list, including rows hidden by the current search.
                for(int i=0;i< items.size();++i){
                    AppEntry entry= (AppEntry) items.get(i);
                    entry.setChecked(true);
                    items.set(i, entry);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
