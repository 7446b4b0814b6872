/*
 * Empty marker class with no fields or methods.
 */
package com.velvono.newsmart;

public class DataBindingInfo {}
