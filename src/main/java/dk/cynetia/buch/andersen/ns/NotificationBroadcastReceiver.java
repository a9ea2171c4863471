/*
 * Receives the no-op PendingIntent's broadcast and does nothing with it, so sending that intent
 * changes nothing.
 */
package dk.cynetia.buch.andersen.ns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of PendingIntents.createNoopPendingIntent: its broadcast does nothing.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
