/*
 * Runs one wake-up alarm over the notification database. scheduleNextNotification arms it for the
 * earliest row, onReceive uses that row and re-arms, and cancelAllScheduled disarms it and empties
 * the table. Each method opens its own NotificationDatabase and closes it before it returns
 * normally.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;

import static com.meldelix.sdk.notifications.NotificationDatabase.Columns;

/**
 * Posts the stored notifications as system notifications: one alarm is set for the earliest
 * stored notification; when it fires, that notification is posted, its row deleted and the alarm
 * set for the next one. Tapping a notification starts LocalNotificationIntentService with the
 * notification's "userinfo".
 */
public class SystemNotificationChannel extends BroadcastReceiver {
    /**
     * The registered channel and each built notification both use this id, so the two must match.
     */
    private static final String CHANNEL_ID = "zdk_local_notifications";

    /**
     * If a next row exists, the alarm is set with RTC_WAKEUP for its TIME_MILLIS column. Otherwise
     * any pending alarm is cancelled. Because alarmIntent yields the same PendingIntent each time,
     * set replaces the earlier alarm rather than adding another.
     */
    public static void scheduleNextNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open();
        Cursor c = nDB.getNextNotification();
        if (c != null && c.getCount() > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getLong(Columns.TIME_MILLIS_IDX), alarmIntent(context));
        } else {
            alarmManager.cancel(alarmIntent(context));
        }
        if (c != null) {
            c.close();
        }
        nDB.close();
    }

    public static void cancelAllScheduled(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open();
        nDB.deleteAllNotifications();
        nDB.close();
    }

    /**
     * Request code 0 and an Intent without extras give the same PendingIntent on every call, which
     * is what lets set replace the alarm and cancel find it.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, SystemNotificationChannel.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open();
        Cursor c = nDB.getNextNotification();
        // Only the earliest row is posted per alarm. A second row with the same time is handled by
        // the re-arm at the end, whose alarm is then already due.
        if (c != null && c.getCount() > 0) {
            // The row id serves as both the notification id and the tap PendingIntent's request
            // code, so each notification keeps its own "userinfo" extra.
            int id = c.getInt(Columns._ID_IDX);
            Intent open = new Intent(context, LocalNotificationIntentService.class);
            open.putExtra("userinfo", c.getString(Columns.USERINFO_IDX));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(c.getInt(Columns.ICON_ID_IDX))
                    .setContentTitle(c.getString(Columns.TITLE_IDX))
                    .setContentText(c.getString(Columns.CONTENT_IDX))
                    .setTicker(c.getString(Columns.TICKER_IDX))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getService(context, id, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            manager.notify(id, notification);
            // The row is deleted only after posting, so the re-arm below moves on to the next one.
            nDB.deleteNotification(id);
        }
        if (c != null) {
            c.close();
        }
        nDB.close();
        scheduleNextNotification(context);
    }
}
