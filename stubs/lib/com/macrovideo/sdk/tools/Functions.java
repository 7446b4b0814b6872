// Stand-in for the camera vendor SDK (com.macrovideo.sdk): storage path, bitmap helpers and the HTTP GET to the alarm servers.
package com.macrovideo.sdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Functions {
    /** When set ("host" or "host:port"), replaces every host (and port) GetJsonStringFromServerByHTTP is given. */
    public static String hostOverride;

    public static String GetSDPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static Bitmap readBitMap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** The body of a GET to http://host:port/pathAndQuery, or null on any failure. */
    public static String GetJsonStringFromServerByHTTP(String host, int port, String pathAndQuery) {
        try {
            String to = hostOverride == null ? host + ":" + port : hostOverride.contains(":") ? hostOverride : hostOverride + ":" + port;
            URL url = new URL("http://" + to + pathAndQuery);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap decodeStringtoBitmap(String base64) {
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
