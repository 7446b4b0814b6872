/*
 * Logging facade whose methods all have empty bodies, so every call discards its message.
 */
package com.velvono.newsmart.utils;

public class Logcat {
    private static String TAG = "smarthome";
    public static void v(String msg){
    }
    public static void d(String msg){
    }
    public static void i(String msg){
    }
    public static void e(String msg){
    }
    public static void w(String msg){
    }
}
