/*
 * Serves an AppActivity as both its search box listener, filtering the adapter as the query
 * changes, and its popup menu listener. Mode 0 handles the export menu, starting either a CSV
 * document picker through exportLauncher or a background share export; any other mode turns a
 * clear menu item into a numeric code for confirmDelete.
 */
package com.jalratec.nh.activities;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ListMenuListener implements PopupMenu.OnMenuItemClickListener, SearchView.OnQueryTextListener {
    public final int mode;
    final AppActivity activity;

    public ListMenuListener(AppActivity appActivity, int i) {
        this.mode = i;
        this.activity = appActivity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit unhandled here; filtering already runs on each text
        // change.
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // Before the adapter exists, changes are ignored but still reported as handled.
        if (activity.adapter != null) {
            activity.adapter.getFilter().filter(query);
        }
        return true;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (mode) {
            case 0:
                switch (menuItem.getItemId()) {
                    case R.id.export_via_csv:
                        // CREATE_DOCUMENT with the openable category lets the user pick where the
                        // CSV goes; the suggested title ends in a yyyyMMdd_HHmmss timestamp in the
                        // default locale.
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("text/csv");
                        intent.putExtra("android.intent.extra.TITLE", "notification-history-export-" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()));
                        // The picked document comes back through whatever callback exportLauncher
                        // was registered with in the activity.
                        activity.exportLauncher.launch(intent);
                        break;
                    case R.id.export_via_share:
                        // A new single-thread executor is created on each click, so each share
                        // export runs on its own thread; it is shut down once that export ends.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new ExportShareRunnable(this));
                        executor.shutdown();
                        break;
                }
                return true;
            default:
                int i;
                switch (menuItem.getItemId()) {
                    case R.id.clearAll:
                        i = 6;
                        break;
                    case R.id.clearMx:
                        i = 5;
                        break;
                    case R.id.clearOld:
                        i = 4;
                        break;
                    case R.id.clearSelected:
                        i = 7;
                        break;
                    // Unknown items are consumed without asking for confirmation.
                    default:
                        return true;
                }
                activity.confirmDelete(i);
                return true;
        }
    }
}
