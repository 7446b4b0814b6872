// Stand-in for the JPush SDK (cn.jpush.android): keeps the tags, answers tag operations, posts local notifications
// and, as the push server, the notifications pushed to this phone's tags.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {
    private static Set<String> tags = new HashSet<>();
    private static Context app;
    private static int pushed;

    /** The tags last set (empty after cleanTags), for a run or test. */
    public static Set<String> getTags() { return tags; }

    public static void setDebugMode(boolean debug) {}

    public static void init(Context context) {
        app = context.getApplicationContext();
    }

    /** The push server's side: a notification for the phones whose tags hold this tag (a gateway's lower-case MAC). */
    public static void push(String tag, String title, String alert, String extras) {
        if (app == null || !tags.contains(tag)) return;
        JPushLocalNotification n = new JPushLocalNotification();
        n.setNotificationId(++pushed);
        n.setTitle(title);
        n.setContent(alert);
        n.setExtras(extras);
        n.setBroadcastTime(System.currentTimeMillis());
        new Handler(Looper.getMainLooper()).post(() -> addLocalNotification(app, n));
    }

    public static void setTags(Context context, int sequence, Set<String> newTags) {
        tags = new HashSet<>(newTags);
        answer(context, sequence);
    }

    public static void cleanTags(Context context, int sequence) {
        tags = new HashSet<>();
        answer(context, sequence);
    }

    private static void answer(Context context, int sequence) {
        context.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(context.getPackageName())
                .putExtra("sequence", sequence).putExtra("code", 0));
    }

    /** Shows the notification now, and tells the app's receivers it arrived (and, on a tap, that it was opened). */
    public static void addLocalNotification(Context context, JPushLocalNotification n) {
        Intent received = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(context.getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", n.title).putExtra("cn.jpush.android.ALERT", n.content)
                .putExtra("cn.jpush.android.EXTRA", n.extras).putExtra("cn.jpush.android.MSG_ID", "" + n.notificationId);
        Intent opened = new Intent(received).setAction("cn.jpush.android.intent.NOTIFICATION_OPENED");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("jpush", "JPush", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify((int) n.notificationId, new Notification.Builder(context, "jpush")
                .setSmallIcon(context.getApplicationInfo().icon).setContentTitle(n.title).setContentText(n.content)
                .setWhen(n.broadcastTime).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, (int) n.notificationId, opened,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        context.sendBroadcast(received);
    }
}
