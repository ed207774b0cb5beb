/*
 * Caches the views of an app_item row for mode 0 binding.
 */
package app.list;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class AppViewHolder {
    ImageView icon;
    TextView appName;
    TextView info;
    CheckBox checkBox;
}
