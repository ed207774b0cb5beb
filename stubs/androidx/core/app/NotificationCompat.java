package androidx.core.app;

// Stand-in for AndroidX NotificationCompat: its Builder and InboxStyle, over the framework ones.

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Unlike AndroidX, which also supports releases below API 26, this stub always calls
            // the two-argument framework constructor, which exists only from API 26.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }
    }

    public static class InboxStyle {
        private final Builder builder;
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        public InboxStyle(Builder builder) {
            this.builder = builder;
        }

        public InboxStyle addLine(CharSequence line) {
            style.addLine(line);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public Notification build() {
            return builder.builder.setStyle(style).build();
        }
    }
}
