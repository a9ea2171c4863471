/*
 * Checks the three PendingIntent builders (no-op, activity and broadcast) by sending each one and
 * reading what the shadow application recorded.
 */
package dk.cynetia.buch.andersen.ns.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import dk.cynetia.buch.andersen.ns.NotificationBroadcastReceiver;
import dk.cynetia.buch.andersen.ns.b.LaunchRequest;

@RunWith(RobolectricTestRunner.class)
public class PendingIntentsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static LaunchRequest request(int row, int position, Intent intent) {
        return new LaunchRequest(row, position, 0, "label", "com.example", false, null, intent);
    }

    @Test
    public void noopReachesTheReceiverAndStartsNothing() throws Exception {
        // The broadcast is queued on the main looper, so the looper is idled before checking.
        PendingIntents.createNoopPendingIntent(context).send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(context);
        Intent sent = app.getBroadcastIntents().get(0);
        assertEquals("com.example.ns.noop", sent.getAction());
        // The no-op action must resolve to NotificationBroadcastReceiver, and no activity may
        // start.
        assertEquals(NotificationBroadcastReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void activityIntentsAreKeptApartPerSlot() throws Exception {
        Intent intent = new Intent("com.example.OPEN");
        PendingIntent first = PendingIntents.createActivityPendingIntent(context, request(0, 1, intent));
        PendingIntent second = PendingIntents.createActivityPendingIntent(context, request(1, 1, intent));
        // Same intent but different slots: request codes 1 and 1001 keep the two PendingIntents
        // distinct rather than one reusing the other.
        assertNotEquals(first, second);
        first.send();
        assertEquals("com.example.OPEN", shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void broadcastIntentIsSent() throws Exception {
        PendingIntents.createBroadcastPendingIntent(context, request(2, 0, new Intent("com.example.PING"))).send();
        // The request's intent is broadcast with its action unchanged.
        assertEquals("com.example.PING", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }
}
