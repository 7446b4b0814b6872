/*
 * Process-wide in-memory bitmap cache keyed by string and sized in kilobytes, evicting the least
 * recently used entries. getInstance creates the single instance on the first call, and sizeOf
 * reports each bitmap in KB so entry sizes match the budget.
 */
package com.velvono.newsmart.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImgCache extends LruCache<String, Bitmap> {
    private static ImgCache instance = null;

    private ImgCache(int maxSize) {
        super(maxSize);
        instance = this;
    }

    /**
     * A 256 MB max heap gives 268435456 / 1024 / 8 = 32768 KB. The constructor stores itself in
     * instance, so later calls return the same cache.
     */
    public static synchronized ImgCache getInstance() {
        if (null != instance) {
            return instance;
        }
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // cache takes an eighth of the max heap, counted in KB
        final int maxSize = (int)(maxMemory/1024/8);

        Logcat.w("new ImgCache instance current memory==>max:"+maxMemory+" total:"+totalMemory+" free:"+freeMemory +" size: "+maxSize);

        return  new ImgCache(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        Logcat.e("LruCache entryRemoved==>evicted:"+evicted+" key:"+key+" oldValue:"+oldValue+" newValue:"+newValue);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Integer division rounds down, so a 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39
        // KB.
        int s = bitmap.getByteCount()/1024;
        Logcat.i("sizeOf key="+key + " size="+bitmap.getByteCount() + " s="+s + " width="+bitmap.getWidth()+" height="+bitmap.getHeight());
        return s;
    }
}
