/*
 * Registers a notification channel with id "ns_channel" on API 26 and later, using a localized
 * name and description, and turns off sound, lights, vibration and the launcher badge. On older
 * versions it does nothing.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import dk.cynetia.buch.andersen.ns.R;

public class NotificationChannelHelper {

    public static void createChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ns_channel", null, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setName(context.getString(R.string.notification_channel_name));
            channel.setDescription(context.getString(R.string.notification_channel_description));
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Registering an existing id does not reset its importance or the user's settings, so
            // this can run on every start.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
