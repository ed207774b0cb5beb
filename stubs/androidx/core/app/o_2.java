package androidx.core.app;

// Stand-in for AndroidX NotificationCompat.Builder (shrunk name o_2), over the framework builder:
// e() title, d() text, g() small icon, c() content intent, f() alert only once.

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class o_2 {
    final Notification.Builder builder;

    public o_2(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public o_2 e(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public o_2 d(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public o_2 g(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public o_2 c(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public o_2 f() {
        builder.setOnlyAlertOnce(true);
        return this;
    }
}
