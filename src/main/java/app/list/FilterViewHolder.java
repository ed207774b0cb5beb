/*
 * Caches the views of a filter_item row used by mode 1 binding.
 */
package app.list;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class FilterViewHolder {
    ImageView icon;
    TextView appName;
    TextView text;
    TextView info;
    CheckBox checkBox;
}
