/*
 * Checks PadNotify against Robolectric's shadow AlarmManager and NotificationManager. schedule
 * must leave exactly one pending alarm per id, and firing that alarm then idling the main looper
 * must post a notification under the same id. cancel must clear both. fireNext stands in for the
 * system delivering the alarm.
 */
package com.zenvevel.padnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PadNotifyTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager shown =
            shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

    private void fireNext() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() {
        PadNotify.schedule(ctx, 7, 60_000, "Reward", "Come back");
        fireNext();
        Notification n = shown.getNotification(7);
        assertEquals("Reward", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f0c0000, n.getSmallIcon().getResId());
        // Tapping the notification must open UnityPlayerActivity, checked through the intent saved
        // in its content PendingIntent.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameIdReplacesPendingAlarm() {
        PadNotify.schedule(ctx, 3, 60_000, "old", "old");
        PadNotify.schedule(ctx, 3, 120_000, "new", "new");
        // A second schedule with the same id replaces the pending alarm instead of adding one, and
        // the replacement's title is what gets shown.
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireNext();
        assertEquals("new", shown.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void delayBelowOneSecondFiresOneSecondAhead() {
        // A delay of -5 ms is raised to 1000 ms. The exact equality only holds because the clock
        // does not move between this read and the schedule call.
        long now = System.currentTimeMillis();
        PadNotify.schedule(ctx, 4, -5, "t", "b");
        assertEquals(now + 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void cancelDropsPendingAlarmAndShownNotification() {
        PadNotify.schedule(ctx, 5, 1000, "t", "b");
        fireNext();
        // Scheduling again while notification 5 is still shown leaves both a pending alarm and a
        // visible notification, so cancel must remove both.
        PadNotify.schedule(ctx, 5, 1000, "t", "b");
        PadNotify.cancel(ctx, 5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shown.getNotification(5));
    }
}
