// Replacement for androidx.core's NotificationCompat (not served here): the builder calls that
// CSRNotificationManager makes, handed on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setContentInfo(CharSequence info) {
            builder.setContentInfo(info);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /**
         * Unlike the androidx builder, which stores the channel id and applies it only from API
         * 26, this stub calls the platform method, which exists only from API 26.
         */
        public Builder setChannelId(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
