/*
 * Binds one of four row layouts to a list, chosen by an integer mode fixed at construction. Mode 0
 * shows AppEntry rows with a checkbox, 1 shows FilterEntry rows with a match count, 2 shows
 * NotificationEntry detail rows, and 3 or any other value shows NotificationEntry summary rows
 * with an optional installer flag. Two list references, apps and filteredApps, start as the same
 * list. The ListFilter from getFilter reads one of them and replaces the other, then notifies the
 * adapter so getCount, getItem and getView re-read it.
 */
package app.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratec.nh.Utils;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.R;
import com.jalratec.nh.activities.AppActivity;
import com.jalratec.nh.activities.AppMainActivity;
import com.jalratec.nh.activities.FilterMainActivity;

import java.util.ArrayList;

import model.AppEntry;
import model.AppInfo;
import model.FilterEntry;
import model.NotificationEntry;

public final class AppListAdapter extends ArrayAdapter implements Filterable {
    /**
     * Selects layout, element type and filtering direction; 0, 1 and 2 each have their own branch,
     * while 3 and every other value fall into the default branches.
     */
    public final int mode;
    /**
     * Used for inflating and resource lookups and as the checkbox listener, so in modes 0, 1 and 2
     * it must be AppMainActivity, FilterMainActivity and AppActivity respectively, or binding a
     * row throws ClassCastException.
     */
    Context context;
    /**
     * In modes 0 to 2 this is the full list the filter reads as its source; in mode 3 it is the
     * list shown, replaced by each filter result.
     */
    ArrayList apps;
    /**
     * In modes 0 to 2 this is the list shown, replaced by each filter result; in mode 3 it is the
     * filter's source and keeps the constructor's list.
     */
    ArrayList filteredApps;
    /**
     * Created lazily by getFilter and reused afterwards, so repeated calls return the same
     * instance.
     */
    Filter filter;

    /**
     * Both list fields receive the same reference as data, so before any filtering every mode
     * shows the whole list, and changes made to data appear through both fields until one is
     * replaced.
     */
    public AppListAdapter(Context context, int layoutId, ArrayList data, int modes) {
        super(context, layoutId, data);
        mode = modes;
        apps = data;
        filteredApps = data;
        this.context = context;
    }

    /**
     * Overridden so the count follows the list that getView reads, not the list held by
     * ArrayAdapter; modes 0 to 2 report 0 when filteredApps is null, and mode 3 counts apps.
     */
    @Override
    public final int getCount() {
        switch (mode) {
            case 0: {
                if (filteredApps != null) {
                    return filteredApps.size();
                }

                return 0;
            }
            case 1: {
                if (filteredApps != null) {
                    return filteredApps.size();
                }

                return 0;
            }
            case 2: {
                if (filteredApps != null) {
                    return filteredApps.size();
                }

                return 0;
            }
            case 3:
            default: {
                return apps.size();
            }
        }
    }

    /**
     * Each branch picks the ListFilter constructor whose overload gives the filter the adapter's
     * own mode. The one-argument form gives 0, the int form gives 1 and the Object form gives 2. A
     * bare null resolves to the r0_2 form, the most specific reference-type overload, which gives
     * 3.
     */
    @Override
    public final Filter getFilter() {
        switch (mode) {
            case 0: {
                if (filter == null)
                    filter = new ListFilter(this);
                return (ListFilter) filter;
            }
            case 1: {
                if (filter == null)
                    filter = new ListFilter(this, 0);
                return (ListFilter) filter;
            }
            case 2: {
                if (filter == null)
                    filter = new ListFilter(this, (Object) null);
                return (ListFilter) filter;
            }
            case 3:
            default: {
                if (filter == null)
                    filter = new ListFilter(this, null);
                return (ListFilter) filter;
            }
        }
    }

    /**
     * Modes 0 and 1 index filteredApps directly; modes 2 and 3 go through getItemAt, so mode 3
     * returns elements of apps. A position out of range throws from ArrayList.get.
     */
    @Override
    public final Object getItem(int position) {
        switch (mode) {
            case 0: {
                return (AppEntry) filteredApps.get(position);
            }
            case 1: {
                return (FilterEntry) filteredApps.get(position);
            }
            case 2: {
                return getItemAt(position);
            }
            case 3:
            default: {
                return getItemAt(position);
            }
        }
    }

    /**
     * Reuses the recycled row when one is passed in. Because mode is fixed for the adapter, the
     * holder type cast from the tag in each branch is the one that same branch stored when it
     * inflated the row.
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        View v = view;
        AppInfo info = null;
        switch (mode) {
            case 0: {
                AppViewHolder viewHolder;
                if (v == null) {
                    // Inflated with no parent, so the inflater does not apply the root's layout
                    // params from the row layout.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    v = inflater.inflate(R.layout.app_item, null);
                    viewHolder = new AppViewHolder();
                    viewHolder.icon = (ImageView) v.findViewById(R.id.icon1);
                    viewHolder.appName = (TextView) v.findViewById(R.id.appname1);
                    TextView textView = (TextView) v.findViewById(R.id.text1);
                    viewHolder.info = (TextView) v.findViewById(R.id.info1);
                    viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checked);
                    // Storing the holder as the tag lets later binds of this recycled row skip the
                    // findViewById lookups.
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (AppViewHolder) v.getTag();
                }
                // A null element skips binding, so the recycled row keeps whatever it showed last.
                AppEntry data = (AppEntry) filteredApps.get(position);
                if (data != null) {
                    String title = "";
                    String packageName = data.getPackageName();
                    // When no AppInfo is found the title stays empty and the icon is set to null,
                    // so a recycled row never keeps another app's icon.
                    info = CommonApp.getAppInfo(context, packageName);
                    if (info != null) {
                        title = info.getName();
                    }
                    Drawable icon = info == null ? null : info.getIcon();
                    viewHolder.icon.setImageDrawable(icon);
                    viewHolder.appName.setText(title);
                    viewHolder.info.setText(data.getPackageName().trim());
                    // The listener is detached before setChecked so that restoring the saved state
                    // on a recycled row does not fire the activity's handler; it is reattached
                    // afterwards for user taps.
                    viewHolder.checkBox.setOnCheckedChangeListener(null);
                    viewHolder.checkBox.setChecked(data.isChecked());
                    viewHolder.checkBox.setOnCheckedChangeListener(((AppMainActivity) context));
                }
                return v;
            }
            case 1: {
                FilterViewHolder viewHolder;
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    v = inflater.inflate(R.layout.filter_item, null);
                    viewHolder = new FilterViewHolder();
                    viewHolder.icon = (ImageView) v.findViewById(R.id.icon1);
                    viewHolder.appName = (TextView) v.findViewById(R.id.appname1);
                    viewHolder.text = (TextView) v.findViewById(R.id.text1);
                    viewHolder.info = (TextView) v.findViewById(R.id.info1);
                    viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checked);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (FilterViewHolder) v.getTag();
                }
                FilterEntry data = (FilterEntry) filteredApps.get(position);
                if (data != null) {
                    String title = "";
                    String packageName = data.getPackageName();
                    info = CommonApp.getAppInfo(context, packageName);
                    if (info != null) {
                        title = info.getName();
                    }
                    // The icon is looked up for every entry, but the pseudo package below does not
                    // use it.
                    Drawable icon = (info == null ? null : info.getIcon());

                    // The package name "all", in any case, gets the global drawable and string
                    // instead of the looked-up app.
                    if (data.getPackageName().equalsIgnoreCase("all")) {
                        viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.global));
                        viewHolder.appName.setText(context.getString(R.string.global));
                    } else {
                        viewHolder.icon.setImageDrawable(icon);
                        viewHolder.appName.setText(title);
                    }
                    viewHolder.info.setText(data.getText());
                    String matchedCount = String.valueOf(data.getMatchCount());
                    // The count follows the matched string with no separator, so a count of 3
                    // appends just "3".
                    String matched = (context.getString(R.string.matched)) + matchedCount;
                    viewHolder.text.setText(matched);
                    // Same detach, set and reattach order as mode 0, with FilterMainActivity as
                    // the handler.
                    viewHolder.checkBox.setOnCheckedChangeListener(null);
                    viewHolder.checkBox.setChecked(data.isChecked());
                    viewHolder.checkBox.setOnCheckedChangeListener(((FilterMainActivity) context));
                }
                return v;
            }
            case 2: {
                DetailViewHolder viewHolder;
                if (v == null) {
                    LayoutInflater miInflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    v = miInflater.inflate(R.layout.detail_item, null);
                    viewHolder = new DetailViewHolder();
                    viewHolder.icon = (ImageView) v.findViewById(R.id.icon1);
                    viewHolder.appName = (TextView) v.findViewById(R.id.appname1);
                    viewHolder.text = (TextView) v.findViewById(R.id.text1);
                    viewHolder.info = (TextView) v.findViewById(R.id.info1);
                    viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checked);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (DetailViewHolder) v.getTag();
                }
                // Detail rows read filteredApps, the list that the mode 2 filter replaces.
                NotificationEntry data = (NotificationEntry) filteredApps.get(position);
                if (data != null) {
                    String packageName = data.getPackageName();
                    info = CommonApp.getAppInfo(context, packageName);

                    String title = (info == null) ? "" : info.getName();
                    Drawable dr = (info == null ? null : info.getIcon());
                    viewHolder.icon.setImageDrawable(dr);
                    boolean disable = false;
                    // For entries from com.android.packageinstaller, the label comes from
                    // resolving the entry's title as a package name, and is empty if that fails.
                    // Other entries show the notification title, not the app label.
                    if (packageName.equalsIgnoreCase("com.android.packageinstaller")) {
                        disable = true;
                        String newName = data.getTitle();
                        info = CommonApp.getAppInfo(context, newName);
                        title = info != null ? info.getName() : "";
                    }
                    if (disable) {
                        viewHolder.appName.setText(title);
                    } else {
                        viewHolder.appName.setText(data.getTitle());
                    }
                    // Date text comes from Utils.formatDate with this context, the same rendering
                    // that ListFilter mode 2 matches against.
                    viewHolder.text.setText(Utils.formatDate(data.getDate(), context));
                    // Trimmed for display only; the entry's stored text is unchanged.
                    viewHolder.info.setText(data.getText().trim());
                    viewHolder.checkBox.setOnCheckedChangeListener(null);
                    viewHolder.checkBox.setChecked(data.isChecked());
                    // The handler for check changes in detail rows is AppActivity.
                    viewHolder.checkBox.setOnCheckedChangeListener(((AppActivity) context));
                }
                return v;
            }
            case 3:
            default: {
                NotifyViewHolder viewHolder;
                // Summary rows have no checkbox; the holder keeps a flag image instead.
                if (v == null) {
                    LayoutInflater miInflater = (LayoutInflater) context.getSystemService("layout_inflater");
                    v = miInflater.inflate(R.layout.notify_item, null);
                    viewHolder = new NotifyViewHolder();
                    viewHolder.icon = (ImageView) v.findViewById(R.id.icon);
                    viewHolder.flag = (ImageView) v.findViewById(R.id.flag);
                    viewHolder.appName = (TextView) v.findViewById(R.id.appname);
                    viewHolder.text = (TextView) v.findViewById(R.id.text);
                    viewHolder.info = (TextView) v.findViewById(R.id.info);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (NotifyViewHolder) v.getTag();
                }
                // Mode 3 rows read apps, the field that the filter replaces in this mode.
                NotificationEntry data = (NotificationEntry) apps.get(position);
                if (data != null) {
                    String title = "";
                    String packageName = data.getPackageName();
                    // A missing AppInfo leaves the title empty, which also makes the row count as
                    // normal below.
                    AppInfo info2 = CommonApp.getAppInfo(context, packageName);
                    if (info2 == null) {
                        title = "";
                    } else {
                        title = info2.getName();
                    }
                    Drawable dr = (info2 == null ? null : info2.getIcon());
                    viewHolder.icon.setImageDrawable(dr);
                    viewHolder.appName.setText(title);
                    // dummy entries and apps without a resolvable label get no source flag
                    boolean normal = (packageName.equalsIgnoreCase("com.jalratec.dummy.ussd")) || (packageName.equalsIgnoreCase("com.jalratec.dummy.zero")) || (packageName.equalsIgnoreCase("com.jalratec.dummy.dialog")) || (title.equalsIgnoreCase("")) || (title.equalsIgnoreCase(packageName));
                    // The default background is black at alpha 0x80, about half opaque; excluded
                    // entries switch it to grey 0x80444444.
                    int mColor = 0x80000000;
                    if (data.isExcluded()) {
                        String msg = (context.getResources().getString(R.string.excluded));
                        // Appends a space and the excluded string to the label set just above.
                        viewHolder.appName.setText(viewHolder.appName.getText() + " " + msg);
                        mColor = 0x80444444;
                    }
                    // Set on every bind so a recycled row that showed an excluded entry loses the
                    // grey tint.
                    v.setBackgroundColor(mColor);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // show_source defaults to false, which hides the flag view entirely.
                    Boolean source = prefs.getBoolean("show_source", false);

                    if (source) {
                        // Dummy packages, and apps whose label is empty or equals the package
                        // name, get their flag image cleared while the flag stays visible.
                        if (normal) {
                            viewHolder.flag.setImageDrawable(null);
                        } else {
                            // srcType stays 0 when the installer is null or the lookup throws; 1
                            // and 2 mark the two recognised installer packages and 3 marks any
                            // other installer.
                            int srcType = 0;
                            PackageManager pm = context.getPackageManager();
                            try {
                                // getInstallerPackageName throws IllegalArgumentException for a
                                // package that is not installed, and the catch turns that into
                                // srcType 0.
                                String installer = pm.getInstallerPackageName(packageName);
                                if (installer != null) {
                                    if (installer.equalsIgnoreCase("com.android.vending")) {
                                        srcType = 1;
                                    } else if (installer.equalsIgnoreCase("com.amazon.venezia")) {
                                        srcType = 2;
                                    } else {
                                        srcType = 3;
                                    }
                                }
                            } catch (Exception e) {
                                // unknown installer: treated as no store
                            }
                            switch (srcType) {
                                case 1:
                                    viewHolder.flag.setImageResource(R.drawable.play);
                                    break;
                                case 2:
                                    viewHolder.flag.setImageResource(R.drawable.amazon);
                                    break;
                                case 3:
                                    viewHolder.flag.setImageResource(R.drawable.unknownstore);
                                    break;
                                // With no known installer, the flag shows the system drawable only
                                // for a system app or an updated system app; a package that cannot
                                // be found leaves system false and clears the flag.
                                default:
                                    boolean system = false;
                                    PackageManager packageManager = context.getPackageManager();
                                    ApplicationInfo applicationInfo = null;
                                    try {
                                        applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    if (applicationInfo != null) {
                                        // Either flag bit is enough; for example, an updated
                                        // system app has FLAG_UPDATED_SYSTEM_APP set and counts as
                                        // system.
                                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                                            system = true;
                                        } else {
                                            system = false;
                                        }
                                    }
                                    if (!system) {
                                        viewHolder.flag.setImageDrawable(null);
                                    } else {
                                        viewHolder.flag.setImageResource(R.drawable.system);
                                    }
                                    break;

                            }
                        }
                        // Visibility depends only on the preference: with show_source on, the flag
                        // is VISIBLE even when its image was cleared above.
                        viewHolder.flag.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.flag.setVisibility(View.GONE);
                    }
                    // The text line reads as the count string, ": " and the entry's text; the info
                    // line reads as the last string, ": " and the formatted date.
                    String msg = (context.getResources().getString(R.string.count));
                    viewHolder.text.setText(msg + ": " + String.valueOf(data.getText()));
                    msg = (context.getResources().getString(R.string.last));
                    String formattedDate = (Utils.formatDate(data.getDate(), context));
                    viewHolder.info.setText(msg + ": " + formattedDate);
                }
                return v;
            }
        }
    }

    /**
     * Every mode returns filteredApps. In mode 3 that is the filter's unchanged source, not the
     * filtered rows on screen, which live in apps.
     */
    public final ArrayList getFilteredItems() {
        switch (mode) {
            case 0: {
                return filteredApps;
            }
            case 1: {
                return filteredApps;
            }
            case 2: {
                return filteredApps;
            }
            case 3:
            default: {
                return filteredApps;
            }
        }
    }

    /**
     * Meant for modes 2 and 3: only mode 2 reads filteredApps. Every other mode reads apps and
     * casts to NotificationEntry, which fails for the AppEntry or FilterEntry elements of modes 0
     * and 1.
     */
    public final NotificationEntry getItemAt(int position) {
        switch (mode) {
            case 2: {
                return (NotificationEntry) filteredApps.get(position);
            }
            case 3:
            default: {
                return (NotificationEntry) apps.get(position);
            }
        }
    }

}
