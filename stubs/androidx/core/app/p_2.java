package androidx.core.app;

// Stand-in for AndroidX NotificationCompat.InboxStyle (shrunk name p_2), over the framework style:
// a() adds a line, e() the summary, c() builds the Notification.

import android.app.Notification;

public class p_2 {
    private final o_2 builder;
    private final Notification.InboxStyle style = new Notification.InboxStyle();

    public p_2(o_2 builder) {
        this.builder = builder;
    }

    public p_2 a(CharSequence line) {
        style.addLine(line);
        return this;
    }

    public p_2 e(CharSequence summary) {
        style.setSummaryText(summary);
        return this;
    }

    public Notification c() {
        return builder.builder.setStyle(style).build();
    }
}
