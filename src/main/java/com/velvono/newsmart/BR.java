/*
 * Integer ids naming the binding variables cap, tip, click and _all.
 */
package com.velvono.newsmart;

public class BR {
  public static final int _all = 0;

  public static final int cap = 1;

  public static final int tip = 2;

  public static final int click = 3;
}
