/*
 * Caches the icon and two text views of an exclude_item row.
 */
package app.list;

import android.widget.ImageView;
import android.widget.TextView;

public final class ExcludeViewHolder {
    ImageView icon;
    TextView appName;
    TextView info;

}
