/*
 * Builds and posts a notification when a scheduled broadcast arrives, taking its id, title and
 * body from the intent extras. On API 26 and later it first registers the default channel, then
 * adds a tap action that opens the app's launch activity when one exists, and posts under the
 * given id so a later one with the same id replaces it.
 */
package com.zenvevel.padnotify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 알람 도달 시 실제 알림을 띄우는 지점 (AlarmManager → PendingIntent → 여기).
 * extra 의 id/title/body 로 알림을 만든다.
 */
public final class NotifyReceiver extends BroadcastReceiver {

    private static final String CHANNEL = "pad_default";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service the broadcast is dropped.
        if (nm == null) return;

        // 기본 채널 보장( idempotent ). API26 미만은 채널 개념 없음.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists adds no duplicate, so repeating it on every
            // broadcast is harmless.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "\uac8c\uc784 \uc54c\ub9bc", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("\ubc29\uce58 \ubcf4\uc0c1 \ub4f1 \uac8c\uc784 \uc548\ub0b4");
            nm.createNotificationChannel(ch);
        }

        // Defaults to 1 when the extra is absent; title and body may be null.
        int id = intent.getIntExtra("id", 1);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");

        // 탭 → 이 앱 런처 액티비티.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        // An app with no launch activity gets a notification without a tap action.
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            contentIntent = PendingIntent.getActivity(context, 0, launch, flags);
        }

        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        // Uses the app's own icon as the small icon; auto-cancel removes the notification once
        // tapped.
        b.setContentTitle(title).setContentText(body).setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true);
        if (contentIntent != null) b.setContentIntent(contentIntent);

        // Reusing an id replaces the shown notification, and PadNotify.cancel removes it by the
        // same id.
        nm.notify(id, b.build());
    }
}
