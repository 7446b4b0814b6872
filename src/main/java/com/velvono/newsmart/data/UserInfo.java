/*
 * Holds the signed-in user's phone, nickname, token and topic as one lazily created, process-wide
 * instance. The constructor loads all four from MConfig, so values saved in an earlier run come
 * back. login and setNick update memory first and then persist through MConfig, while login and
 * quit also call CnetMqtt.changeSub with the topic.
 */
package com.velvono.newsmart.data;

import android.content.Context;

import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;

public class UserInfo {
    private static UserInfo instance = null;

    private String phone;
    private String nick;
    private String token;
    private String topic;

    private Context context = null;

    /**
     * The empty-string assignments are overwritten at once by the MConfig reads; they only matter
     * if a read throws.
     */
    private UserInfo(Context context){
        this.context = context;
        phone = "";
        nick = "";
        token = "";
        topic = "";

        phone = MConfig.getPhone(context);
        nick = MConfig.getNick(context);
        token = MConfig.getToken(context);
        topic = MConfig.getTopic(context);
        Logcat.v("new user===>" + this);
    }
    public static synchronized UserInfo getInstance(Context context){
        if(instance  == null){
            Logcat.w("new UserInfo instance");
            // Keeps the application context instead of the caller's, so this static instance never
            // holds on to an Activity.
            instance = new UserInfo(context.getApplicationContext());
        }
        return instance;
    }

    public void login(String phone, String nick, String token, String topic){
        this.phone = phone;
        this.nick = nick;
        this.token = token;
        this.topic = topic;

        synchronized (this){
            MConfig.setPhone(context, phone);
            MConfig.setNick(context, nick);
            MConfig.setToken(context, token);
            MConfig.setTopic(context, topic);
        }

        // Passes the new topic with true, and runs only after the config writes above have
        // finished.
        CnetMqtt.getInstance(context).changeSub(true, topic);

        Logcat.v("login user===>" + this);
    }

    public void quit(){
        CnetMqtt.getInstance(context).changeSub(false, topic);
        // Phone and nick stay in memory and in config after quitting, so getPhone and getNick
        // still return the last user.
        token = "";
        topic = "";
        synchronized (this){
            MConfig.setToken(context, token);
            MConfig.setTopic(context, topic);
        }
    }

    public void setNick(String nick){
        this.nick = nick;
        Logcat.e("setNick==>nick=" + nick);
        synchronized (this){
                MConfig.setNick(context, nick);
        }
    }

    public String getNick(){
        return nick;
    }
    public String getPhone(){
        return phone;
    }
    public String getToken(){
        return token;
    }
    public String getTopic(){ return topic; }

    @Override
    public String toString() {
        return "UserInfo{" +
                "phone='" + phone + '\'' +
                ", nick='" + nick + '\'' +
                ", token='" + token + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }
}
