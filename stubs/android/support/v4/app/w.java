/*
 * Stand-in for the support library's NotificationCompat: c builds a platform Notification, a is an
 * action, b the big-text style.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class w {
    public static class a {
        final CharSequence title;
        final PendingIntent intent;

        public a(CharSequence title, PendingIntent intent) {
            this.title = title;
            this.intent = intent;
        }
    }

    public static class b {
        CharSequence text;

        public b a(CharSequence text) {
            this.text = text;
            return this;
        }
    }

    public static class c {
        private final Context context;
        private final String channelId;
        private CharSequence title, text;
        private int max, progress;
        private boolean onlyAlertOnce;
        private int icon;
        private w.b style;
        public PendingIntent e;
        public ArrayList<w.a> b = new ArrayList<>();

        public c(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public c a(CharSequence title) {
            this.title = title;
            return this;
        }

        public c b(CharSequence text) {
            this.text = text;
            return this;
        }

        /** Sets the small icon that every notification needs. */
        public c a() {
            icon = android.R.drawable.stat_sys_download;
            return this;
        }

        /** Alerts only once, so progress updates stay quiet. */
        public c b() {
            onlyAlertOnce = true;
            return this;
        }

        /** a(0, 0) removes the progress bar. */
        public c a(int max, int progress) {
            this.max = max;
            this.progress = progress;
            return this;
        }

        public c a(w.a action) {
            b.add(action);
            return this;
        }

        public c a(w.b style) {
            this.style = style;
            return this;
        }

        public Notification c() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
            builder.setContentTitle(title).setContentText(text).setSmallIcon(icon)
                    .setOnlyAlertOnce(onlyAlertOnce).setProgress(max, progress, false).setContentIntent(e);
            for (w.a action : b) builder.addAction(0, action.title, action.intent);
            if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
            return builder.build();
        }
    }
}
