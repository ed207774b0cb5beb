/*
 * Caches the views of a notify_item row, including the source flag.
 */
package app.list;

import android.widget.ImageView;
import android.widget.TextView;

public final class NotifyViewHolder {
    ImageView icon;
    ImageView flag;
    TextView appName;
    TextView text;
    TextView info;
}
