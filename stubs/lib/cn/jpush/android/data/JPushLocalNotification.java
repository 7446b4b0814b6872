// Stand-in for the JPush SDK (cn.jpush.android): a local notification's values.
package cn.jpush.android.data;

public class JPushLocalNotification {
    public long builderId, notificationId, broadcastTime;
    public String title, content, extras;

    public void setBuilderId(long v) { builderId = v; }
    public void setNotificationId(long v) { notificationId = v; }
    public void setTitle(String v) { title = v; }
    public void setContent(String v) { content = v; }
    public void setExtras(String v) { extras = v; }
    public void setBroadcastTime(long v) { broadcastTime = v; }
}
