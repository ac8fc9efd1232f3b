/*
 * Sets up the app's notification channels on Android 8.0 and later. It first removes two older
 * channel ids, then creates a low-importance indicator channel without a badge and a
 * default-importance channel. Each channel's id, name and description come from string resources.
 * Below Android 8.0 nothing happens, because notification channels do not exist there. The call
 * can be repeated, since creating a channel whose id already exists does not add a second one.
 */
package rhen.taxiandroid.system;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import rhen.taxiandroid.ngui.fort.R;

public class NotificationChannels {

    /**
     * Ids of older channels that are removed on every call, if the device still has them.
     */
    private static final String[] LEGACY_CHANNEL_IDS = {
            "limetaxi_drver_notification_channel_compat",
            "limetaxi_driver_notification_wo_show_badge_channel_compat"
    };

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteLegacyChannels(context);
            createIndicatorChannel(context);
            createDefaultChannel(context);
        }
    }

    private static void deleteLegacyChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        for (String channelId : LEGACY_CHANNEL_IDS) {
            // getNotificationChannel returns null for an id that does not exist, so only channels
            // that are present get deleted.
            if (notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }


    private static void createIndicatorChannel(Context context) {
        CharSequence name = context.getString(R.string.channel_indicator_name);
        String description = context.getString(R.string.channel_indicator_description);
        // Low importance for the indicator channel.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.notification_channel_indicator_id),
                name,
                importance
        );
        channel.setDescription(description);
        // Hides the launcher badge for notifications posted to this channel.
        channel.setShowBadge(false);

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private static void createDefaultChannel(Context context) {
        CharSequence name = context.getString(R.string.channel_default_name);
        String description = context.getString(R.string.channel_default_description);
        // Default importance for the default channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.notification_channel_default_id),
                name,
                importance
        );
        channel.setDescription(description);

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
