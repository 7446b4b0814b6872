package com.velvono.newsmart;

public final class Manifest {
  /**
   * Permission names that the app declares for itself.
   */
  public static final class permission {
    /**
     * Permission to be used in the app to receive messages from JPush.
     */
    public static final java.lang.String JPUSH_MESSAGE="com.velvono.newsmart.permission.JPUSH_MESSAGE";
  }
}
