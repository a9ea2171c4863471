package dk.cynetia.buch.andersen.ns.icons;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dk.cynetia.buch.andersen.ns.NotificationBroadcastReceiver;
import dk.cynetia.buch.andersen.ns.b.LaunchRequest;

public class PendingIntents {

    /**
     * Creates a pending intent for a no-op. This can be used when we don't actually want to
     * do anything on an operation, but we still need a pending intent as a place holder.
     *
     * @param context Context to use for creating the pending intent.
     * @return PendingIntent which will do nothing when triggered.
     */
    public static PendingIntent createNoopPendingIntent(final Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("com.example.ns.noop");
        // Fixed action and request code 0, so every call returns the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createActivityPendingIntent(final Context context,
                                                      final LaunchRequest launchRequest) {
        // PendingIntents with the same request code and an equal intent share one token, and
        // FLAG_UPDATE_CURRENT replaces its extras. The request code is therefore what keeps
        // separate launches apart.
        return PendingIntent.getActivity(context,
                launchRequest.getRequestCode(),
                launchRequest.getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createBroadcastPendingIntent(final Context context,
                                                      final LaunchRequest launchRequest) {
        return PendingIntent.getBroadcast(context,
                launchRequest.getRequestCode(),
                launchRequest.getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
