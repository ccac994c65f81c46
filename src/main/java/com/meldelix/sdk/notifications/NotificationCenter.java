/*
 * Saves a notification and hands it to delivery channels. postNotification walks the requested
 * channel codes, and for the system channel stores the notification by id in the local database,
 * inserting a new row or replacing an existing one. It then asks SystemNotificationChannel to
 * schedule the next notification.
 */
package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class NotificationCenter {
    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;

    private static final String TAG = "NotificationCenter";

    /**
     * Channels are handled from the last array entry to the first, and a repeated system channel
     * code stores the same row again, which becomes an update.
     */
    public static void postNotification(Context context, int iconId, String title, String content, String ticker, long timeInMillis, int [] channels, int notifId, String userinfo) {
        for(int i = channels.length - 1; i >= 0; i--) {
            switch(channels[i]) {
            case SYSTEM_NOTIFICATION_CHANNEL:
                postSystemNotification(context, iconId, title, content, ticker, timeInMillis, notifId, userinfo);
                break;
            default:
                Log.w(TAG, "Channel specified not supported yet!");    
            }
        }
    }
    
    public static void postSystemNotification(Context context, int iconId, String title, String content, String ticker, long timeInMillis, int notifId, String userinfo) {
        
        // Storing precedes scheduling, so the row is already in the database by the time
        // scheduleNextNotification runs.
        storeInDatabase(context, iconId, title, content, ticker, timeInMillis, notifId, userinfo);
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    private static void storeInDatabase(Context context, int iconId, String title, String content, String ticker, long timeInMillis, int notifId, String userinfo) {
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open();

        Cursor c = nDB.getNotification(notifId);
        // A known id is updated in place rather than inserted, because _id is the primary key and
        // a second insert with the same id would not add a row.
        if (c == null || c.getCount() < 1) {
            if (c != null) {
                c.close();
            }
            Log.d(TAG, " inserting into database values: "+iconId+","+title+","+content+","+ticker+","+timeInMillis+","+notifId);
            nDB.insertNotification(notifId, title, content, ticker, timeInMillis, iconId, userinfo);
        } else {
            nDB.updateNotification(notifId, title, content, ticker, timeInMillis, iconId, userinfo);
            c.close();
        }
    
        nDB.close();
    }
}
