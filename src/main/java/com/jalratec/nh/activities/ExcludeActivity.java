/*
 * Lists package names in an ExcludeAdapter and lets the user remove one through a long-press menu.
 * ExcludeListTask runs in mode 1 with this activity in both cases: with an empty string when the
 * screen is created, and with a package name when one is removed. The add button goes to
 * NavClickListener with mode 1, and the up arrow closes the activity.
 */
package com.jalratec.nh.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.R;

import java.util.ArrayList;

import app.list.ExcludeAdapter;
import model.AppInfo;

public class ExcludeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    ExcludeAdapter adapter;
    /**
     * Holds package name strings; both context-menu methods cast the entry at the menu position to
     * String.
     */
    ArrayList items;

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        int position = info.position;
        // The position comes from the long-pressed row and indexes items directly, since this
        // screen has no search filter.
        final String packageName = (String) items.get(position);

        // Id 0 is the only item onCreateContextMenu adds. Any other id does nothing but is still
        // reported as handled.
        if (menuItemIndex == 0)
        {
            new ExcludeListTask(this, this, 1).execute(packageName);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exclude_new);

        Button btn = findViewById(R.id.add);
        btn.setOnClickListener(new NavClickListener(this, 1));

        listView = findViewById(R.id.nolist);
        listView.setOnItemClickListener(this);
        View emptyView = findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        registerForContextMenu(listView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        items = new ArrayList();
        adapter = new ExcludeAdapter(this, items);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        new ExcludeListTask(this, this, 1).execute("");

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        String packageName = (String) items.get(position);
        // The header falls back to an empty title when no app info is found for the package.
        AppInfo entry = CommonApp.getAppInfo(this, packageName);
        String name = entry == null ? "" : entry.getName();
        menu.setHeaderTitle(name);
        menu.add(0, 0, 0, R.string.remove);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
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
    }
}
