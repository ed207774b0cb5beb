/*
 * Filters the owning AppListAdapter's list by using the lowercased constraint as a regular
 * expression, searched anywhere in a few lowercased fields of each element. Filter runs
 * performFiltering on a worker thread, which copies the source list under a lock on this filter
 * and builds a new result list. publishResults then runs on the UI thread, swaps that list into
 * the adapter and calls notifyDataSetChanged. The constructor's mode picks the element type, the
 * fields matched, and which adapter field is read and which is replaced.
 */
package app.list;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.jalratec.nh.Utils;
import androidx.appcompat.app.r0_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import model.AppEntry;
import model.FilterEntry;
import model.NotificationEntry;

final class ListFilter extends Filter {
    /**
     * Typed as ArrayAdapter but cast to AppListAdapter in every mode, so only an AppListAdapter
     * may be passed.
     */
    final ArrayAdapter adapter;
    /**
     * Selects the branch in performFiltering and publishResults; values above 3 behave as 3.
     */
    public int mode;

    /**
     * Base constructor; the other four forward here with a fixed mode.
     */
    public ListFilter(ArrayAdapter arrayAdapter, int modes) {
        super();
        this.mode = modes;
        adapter = arrayAdapter;
    }

    /**
     * The second argument only selects this overload, which fixes mode 2 for notification detail
     * rows.
     */
    public ListFilter(AppListAdapter appListAdapter, Object unused) {
        this((ArrayAdapter) appListAdapter, 2);
        mode = 2;
    }

    /**
     * A bare null argument selects this overload, because r0_2 is more specific than Object; it
     * fixes mode 3.
     */
    public ListFilter(AppListAdapter appListAdapter, r0_2 unused) {
        this((ArrayAdapter) appListAdapter, 3);
        mode = 3;
    }

    /**
     * Fixes mode 0, for AppEntry rows.
     */
    public ListFilter(AppListAdapter appListAdapter) {
        this((ArrayAdapter) appListAdapter, 0);
        mode = 0;
    }

    /**
     * For an AppListAdapter argument this overload is preferred over the ArrayAdapter form, since
     * its first parameter is more specific; whatever int is passed, mode becomes 1.
     */
    public ListFilter(AppListAdapter appListAdapter, int modes) {
        this((ArrayAdapter) appListAdapter, 1);
        mode = 1;
    }

    /**
     * Never changes the adapter's lists. A null or empty constraint copies every element;
     * otherwise an element is kept when find() succeeds on any of its matched fields.
     */
    @Override protected final FilterResults performFiltering(CharSequence constraint) {
        switch (mode) {
            case 0: {
                FilterResults results = new FilterResults();
                ArrayList allAppList = new ArrayList();
                // The loop iterates this copy, so a later swap of the adapter's list field does
                // not affect a filtering pass already under way.
                synchronized (this) {
                    allAppList.addAll(((AppListAdapter) adapter).apps);
                }
                ArrayList filteredList = new ArrayList(allAppList.size());
                boolean isNull = (constraint == null) || (constraint.length() == 0);
                if (!isNull) {
                    // Example: the constraint "Cal" becomes "cal" and keeps an entry labelled
                    // "Calendar"; metacharacters stay active, so "c.l" also matches "cal".
                    String pattern = constraint.toString().toLowerCase();
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        AppEntry entry = (AppEntry) iterator.next();
                        String label = entry.getLabel().toLowerCase();
                        String packageName = entry.getPackageName().toLowerCase();
                        try {
                            // The pattern is compiled once per element, so an invalid expression
                            // such as "[" throws for every element and the result is empty.
                            Pattern compiled = Pattern.compile(pattern);
                            if ((compiled.matcher(packageName).find()) || (compiled.matcher(label).find())) {
                                filteredList.add(entry);
                            }
                        } catch (Exception e) {
                            // an invalid pattern skips the entry
                        }
                    }
                } else {
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        AppEntry entry = (AppEntry) iterator.next();
                        filteredList.add(entry);
                    }
                }
                results.values = filteredList;
                // count always equals the size of the list built here, and is 0 when nothing
                // matched.
                results.count = filteredList.size();
                return results;
            }
            case 1: {
                FilterResults results = new FilterResults();
                ArrayList allAppList = new ArrayList();
                synchronized (this) {
                    allAppList.addAll(((AppListAdapter) adapter).apps);
                }
                ArrayList filteredList = new ArrayList(allAppList.size());
                boolean isNull = (constraint == null) || (constraint.length() == 0);
                if (!isNull) {
                    String pattern = constraint.toString().toLowerCase();
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        FilterEntry app = (FilterEntry) iterator.next();
                        try {
                            Pattern compiled = Pattern.compile(pattern);
                            // Mode 1 matches the package name and the entry's own pattern string.
                            if ((compiled.matcher(app.getPackageName().toLowerCase()).find()) || (compiled.matcher(app.getPattern().toLowerCase()).find())) {
                                filteredList.add(app);
                            }
                        } catch (Exception e) {
                            // an invalid pattern skips the entry
                        }
                    }
                } else {
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        FilterEntry app = (FilterEntry) iterator.next();
                        filteredList.add(app);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }
            case 2: {
                FilterResults results = new FilterResults();
                ArrayList allAppList = new ArrayList();
                synchronized (this) {
                    allAppList.addAll(((AppListAdapter) adapter).apps);
                }
                ArrayList filteredList = new ArrayList(allAppList.size());
                boolean isNull = (constraint == null) || (constraint.length() == 0);
                if (!isNull) {
                    String pattern = constraint.toString().toLowerCase();
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        NotificationEntry app = (NotificationEntry) iterator.next();
                        // Mode 2 searches the text, title, package name and the date as
                        // Utils.formatDate renders it, so typing part of a displayed date finds
                        // entries from that date.
                        String packageName = app.getText().toLowerCase();
                        String title = app.getTitle().toLowerCase();
                        String packageNameInfo = app.getPackageName().toLowerCase();
                        String dateInfo = Utils.formatDate(app.getDate(), ((AppListAdapter) adapter).context).toLowerCase();
                        try {
                            Pattern compiled = Pattern.compile(pattern);
                            if ((compiled.matcher(title).find()) || (compiled.matcher(packageName).find()) || (compiled.matcher(packageNameInfo).find()) || (compiled.matcher(dateInfo).find())) {
                                filteredList.add(app);
                            }
                        } catch (Exception e) {
                            // an invalid pattern skips the entry
                        }
                    }
                } else {
                    Iterator iterator = allAppList.iterator();

                    while (iterator.hasNext()) {
                        NotificationEntry app = (NotificationEntry) iterator.next();
                        filteredList.add(app);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }
            case 3:
            default: {
                FilterResults results = new FilterResults();
                ArrayList filName = new ArrayList();
                synchronized (this) {
                    // Mode 3 reads filteredApps, which publishResults never replaces in this mode,
                    // so each new constraint applies to the full original list rather than to the
                    // previous result.
                    filName.addAll(((AppListAdapter) adapter).filteredApps);
                }
                ArrayList filteredList = new ArrayList(filName.size());
                boolean isNull = (constraint == null) || (constraint.length() == 0);
                if (!isNull) {
                    String pattern = constraint.toString().toLowerCase();
                    Iterator iterator = filName.iterator();

                    while (iterator.hasNext()) {
                        NotificationEntry app = (NotificationEntry) iterator.next();
                        // Matches the name, the text and the formatted date; the title is not
                        // searched in this mode.
                        String packageName = app.getName().toLowerCase();
                        String packageNameInfo = app.getText().toLowerCase();
                        String dateInfo = Utils.formatDate(app.getDate(), ((AppListAdapter) adapter).context).toLowerCase();
                        try {
                            Pattern compiled = Pattern.compile(pattern);
                            if ((compiled.matcher(packageName).find()) || (compiled.matcher(packageNameInfo).find()) || (compiled.matcher(dateInfo).find())) {
                                filteredList.add(app);
                            }
                        } catch (Exception e) {
                            // an invalid pattern skips the entry
                        }
                    }
                } else {
                    Iterator iterator = filName.iterator();

                    while (iterator.hasNext()) {
                        NotificationEntry app = (NotificationEntry) iterator.next();
                        filteredList.add(app);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }
        }
    }

    /**
     * Modes 0 to 2 replace filteredApps and mode 3 replaces apps; in each case that is the field
     * getView reads, and notifyDataSetChanged makes the list redraw from it.
     */
    @Override protected final void publishResults(CharSequence constraint, FilterResults results) {
        switch (mode) {
            case 0: {
                ((AppListAdapter) adapter).filteredApps = (ArrayList) results.values;
                adapter.notifyDataSetChanged();
                return;
            }
            case 1: {
                ((AppListAdapter) adapter).filteredApps = (ArrayList) results.values;
                adapter.notifyDataSetChanged();
                return;
            }
            case 2: {
                ((AppListAdapter) adapter).filteredApps = (ArrayList) results.values;
                adapter.notifyDataSetChanged();
                return;
            }
            case 3:
            default: {
                ((AppListAdapter) adapter).apps = (ArrayList) results.values;
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
