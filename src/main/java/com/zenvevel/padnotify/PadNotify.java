package com.zenvevel.padnotify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 로컬 알림 예약/취소. AlarmManager + PendingIntent 로 NotifyReceiver 에 발송한다.
 *
 * id 정책: 같은 id 재예약은 기존 PendingIntent 를 덮어쓴다. cancel 은 그 id 에 걸린 예약과
 * 이미 떠 있는 같은 id 알림만 걷는다.
 */
public final class PadNotify {

    private PadNotify() {}

    /** id 의 대기 알림 예약 + 같은 id 의 떠 있는 알림을 제거. 미예약도 안전(no-op). */
    public static void cancel(Context ctx, int id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so empty title and body still find the alarm
        // scheduled for this id.
        if (am != null) am.cancel(pending(ctx, id, "", ""));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id);
    }

    /** delayMs(최소 1초) 후 title/body 알림 예약(같은 id 는 교체). */
    public static void schedule(Context ctx, int id, long delayMs, String title, String body) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The delay is floored at 1 second. delayMs 0 or -5 both fire about 1000 ms from now.
        long at = System.currentTimeMillis() + Math.max(1000L, delayMs);
        // Wall-clock time that wakes the device. set() is inexact, so delivery may come late.
        am.set(AlarmManager.RTC_WAKEUP, at, pending(ctx, id, title, body));
    }

    private static PendingIntent pending(Context ctx, int id, String title, String body) {
        Intent i = new Intent(ctx, NotifyReceiver.class);
        i.putExtra("id", id);
        i.putExtra("title", title);
        i.putExtra("body", body);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The id is the request code, which keeps one alarm per id. FLAG_UPDATE_CURRENT swaps in
        // the new extras on reschedule.
        return PendingIntent.getBroadcast(ctx, id, i, flags);
    }
}
