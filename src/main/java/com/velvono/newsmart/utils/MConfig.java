/*
 * Reads and writes user settings in one private SharedPreferences file: language index, family id,
 * phone, nick, token and topic, each through a static getter and setter. Getters return 0 or an
 * empty string when nothing is stored. Setters use commit, which writes to disk before returning.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MConfig {

    private static final String MEMORY="com_velvono_smarthome";
    /**
     * Plain static flag held only in memory; it is true again whenever the process restarts.
     */
    public static boolean auto_refresh=true;

    private static final String lng_key = "language";
    private static final String family_key = "familyid";
    private static final String phone_key = "phone";
    private static final String nick_key = "nick";
    private static final String token_key = "token";
    private static final String topic_key = "topic";

    /**
     * Returns the stored position, or 0 when none was saved.
     */
    public static int getLng(Context context) {
        SharedPreferences memory = context.getSharedPreferences(MEMORY, Context.MODE_PRIVATE);
        return memory.getInt(lng_key, 0);
    }

    public static void setLng(Context context, int position) {
        SharedPreferences memory = context.getSharedPreferences(MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = memory.edit();
        // commit blocks until the write finishes; its success result is ignored here and in every
        // setter below.
        editor.putInt(lng_key, position);
        editor.commit();
    }

    /**
     * Only the family id pair is synchronized on the MConfig class; an empty string means no id
     * was saved.
     */
    public static synchronized String getFamilyId(Context context){
        SharedPreferences memory=context.getSharedPreferences(MEMORY,Context.MODE_PRIVATE);
        return memory.getString(MConfig.family_key,"");
    }

    public static synchronized void setFamilyId(Context context, String ID){
        SharedPreferences memory=context.getSharedPreferences(MConfig.MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=memory.edit();
        // A null ID removes the key, so getFamilyId returns the empty string again.
        editor.putString(MConfig.family_key,ID);
        editor.commit();
    }

    public static String getPhone(Context context){
        SharedPreferences memory=context.getSharedPreferences(MEMORY,Context.MODE_PRIVATE);
        return memory.getString(MConfig.phone_key,"");
    }

    public static void setPhone(Context context, String phone){
        SharedPreferences memory=context.getSharedPreferences(MConfig.MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=memory.edit();
        editor.putString(MConfig.phone_key,phone);
        editor.commit();
    }

    public static String getNick(Context context){
        SharedPreferences memory=context.getSharedPreferences(MEMORY,Context.MODE_PRIVATE);
        return memory.getString(MConfig.nick_key,"");
    }

    public static void setNick(Context context, String nick){
        SharedPreferences memory=context.getSharedPreferences(MConfig.MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=memory.edit();
        editor.putString(MConfig.nick_key, nick);
        editor.commit();
    }

    public static String getToken(Context context){
        SharedPreferences memory=context.getSharedPreferences(MEMORY,Context.MODE_PRIVATE);
        return memory.getString(MConfig.token_key,"");
    }

    public static void setToken(Context context, String token){
        SharedPreferences memory=context.getSharedPreferences(MConfig.MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=memory.edit();
        editor.putString(MConfig.token_key, token);
        editor.commit();
    }

    public static String getTopic(Context context){
        SharedPreferences memory=context.getSharedPreferences(MEMORY,Context.MODE_PRIVATE);
        return memory.getString(MConfig.topic_key,"");
    }

    public static void setTopic(Context context, String topic){
        SharedPreferences memory=context.getSharedPreferences(MConfig.MEMORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=memory.edit();
        editor.putString(MConfig.topic_key, topic);
        editor.commit();
    }
}
