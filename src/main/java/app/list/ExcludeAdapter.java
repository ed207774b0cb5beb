/*
 * Shows a list of package-name strings, each row with the app's icon and label from
 * CommonApp.getAppInfo and the raw package name beneath. Rows are recycled through an
 * ExcludeViewHolder stored as the view tag.
 */
package app.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.R;

import java.util.List;

import model.AppInfo;

public final class ExcludeAdapter extends ArrayAdapter {
    Context context;
    /**
     * The same list passed to ArrayAdapter; getView indexes it directly.
     */
    private List items;

    public ExcludeAdapter(Context context, List items) {
        super(context, R.layout.exclude_item, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        View v = view;
        ExcludeViewHolder viewHolder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            v = inflater.inflate(R.layout.exclude_item, null);
            viewHolder = new ExcludeViewHolder();
            viewHolder.icon = (ImageView) v.findViewById(R.id.icon2);
            viewHolder.appName = (TextView) v.findViewById(R.id.appname2);
            viewHolder.info = (TextView) v.findViewById(R.id.info2);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ExcludeViewHolder) v.getTag();
        }
        // Elements must be Strings; a null element leaves the recycled row unchanged.
        String data = (String) items.get(position);
        if (data != null) {
            String title = "";
            String packageName = data;
            AppInfo info = CommonApp.getAppInfo(context, packageName);
            // A package that cannot be resolved gets an empty label and a cleared icon, while its
            // package name still shows.
            title = info == null ? "" : info.getName();
            Drawable iconDrawable = (info == null ? null : info.getIcon());
            viewHolder.icon.setImageDrawable(iconDrawable);
            viewHolder.appName.setText(title);
            viewHolder.info.setText(data);
        }

        return v;
    }

}
