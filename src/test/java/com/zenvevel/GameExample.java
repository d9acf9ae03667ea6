package com.zenvevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;
import com.zenvevel.padbilling.PadBilling;
import com.zenvevel.padnotify.PadNotify;

import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the game's part: makes the calls that the game's scripts make and prints what the game
 * receives. It asserts nothing and leaves the store unpaid. Run: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // setup() drives the activity through create, start and resume, so PadBilling and
        // PadNotify get a live Activity and Context.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A fresh key pair each run; the private half is dropped, so nothing here can sign a
        // purchase that PadBilling would count as verified.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        String publicKey = Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());

        step("PadBilling.start", () -> PadBilling.start(game, "Shop", publicKey));
        // not_sold is absent from the store's catalogue, so, as PadBillingTest shows, it comes
        // back in the missing list rather than in items.
        step("PadBilling.queryProducts", () -> PadBilling.queryProducts("gems_100,gems_550,no_ads,not_sold"));
        step("PadBilling.purchase gems_100", () -> PadBilling.purchase("gems_100"));
        step("PadBilling.queryPurchases", PadBilling::queryPurchases);
        // The store never owned this token, so the game should receive a finished message with
        // code 8, as PadBillingTest shows for a token already consumed.
        step("PadBilling.finish", () -> PadBilling.finish("token-from-the-game", true));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        step("PadNotify.schedule 42 in 60 s", () -> PadNotify.schedule(game, 42, 60_000, "Energy is full", "Come back and play"));
        // fireAlarm sends the pending alarm's intent; the looper must then idle before the
        // receiver's notification shows up.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getNotification(42);
        System.out.println("  alarm fired, notification 42: title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + ", text=" + n.extras.getString(Notification.EXTRA_TEXT));
        // Not wrapped in step, so anything it logs for the game is printed under the next step,
        // which must clear both the new alarm and the notification already shown.
        PadNotify.schedule(game, 42, 60_000, "Energy is full", "Come back and play");
        step("PadNotify.schedule 42 again, then PadNotify.cancel 42", () -> PadNotify.cancel(game, 42));
        System.out.println("  notification 42 " + (shadowOf(nm).getNotification(42) == null ? "gone" : "still shown")
                + ", pending alarms: " + alarms.getScheduledAlarms().size());
    }

    private static void step(String call, Runnable r) {
        System.out.println(call);
        r.run();
        // Idling first lets callbacks posted to the main looper, such as the stub's billing-flow
        // answer, reach the game before the log is read.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) System.out.println("  game receives " + i.msg);
        ShadowLog.clear();
    }
}
