package com.velvono.newsmart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.newsmart.activity.WelcomeActivity;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.MConfig;

import host.Broker;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserInfo;

import host.AlarmServer;
import host.CloudService;
import host.MediaProvider;
import host.Renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import com.macrovideo.sdk.tools.Functions;

import org.cybergarage.upnp.ControlPoint;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/** What the start and the tests do as the user and the device: grants, hosts, and reading each screen. */
public final class Screens {
    private Screens() {}

    /** Starts the stand-in hosts on this machine and points every host the app names at them. */
    public static void hosts() throws Exception {
        String cloud = CloudService.start();
        for (String key : new String[]{"smart.service", "smart.plugins", "smart.weixin"}) {
            System.setProperty(key, cloud);
        }
        System.setProperty("smart.shop", cloud + "/shop");
        System.setProperty("smart.mqtt", Broker.start());
        ControlPoint.searchAddress = Renderer.searchAddress();
        Functions.hostOverride = AlarmServer.start();
    }

    /**
     * The phone's Wi-Fi (up, at 127.0.0.1, its DHCP server 127.0.0.1) and its media provider over its storage, where
     * {@code media} puts a photo, a 30 s song, a 60 s film and a PDF; its player knows their lengths.
     */
    public static File phone(boolean media) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        shadowOf(wm).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File sd = Environment.getExternalStorageDirectory();
        if (media) {
            BufferedImage photo = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            g.setColor(Color.ORANGE);
            g.fillOval(24, 8, 48, 48);
            new File(sd, "DCIM").mkdirs();
            ImageIO.write(photo, "png", new File(sd, "DCIM/beach.png"));
            ByteBuffer wav = ByteBuffer.allocate(44 + 30000).order(ByteOrder.LITTLE_ENDIAN); // 30 s of 8-bit 1 kHz mono
            wav.put("RIFF".getBytes()).putInt(36 + 30000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(30000);
            ByteBuffer mp4 = ByteBuffer.allocate(24 + 116); // ftyp, and a moov whose mvhd says 60 s
            mp4.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes()).putInt(116)
                    .put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                    .putInt(1000).putInt(60000).putInt(0x10000).putShort((short) 0x100);
            put(sd, "Music/song.wav", wav.array(), 30000);
            put(sd, "Movies/film.mp4", mp4.array(), 60000);
            put(sd, "Documents/manual.pdf", "%PDF-1.4\n%%EOF\n".getBytes(), 0);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        return sd;
    }

    private static void put(File sd, String name, byte[] data, int ms) throws Exception {
        File f = new File(sd, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** What a user grants on first start. */
    public static Application grant(boolean overlay) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        return app;
    }

    private static int saved;

    /** A sign-in an earlier run left on this phone, for a new account (the cloud service keeps it and its family too):
     * the user, and the family of the given object (name, room, gateway, camera) as the current one. */
    public static void savedSignIn(Application app, JSONObject family) throws Exception {
        String phone = String.format("1390%07d", ++saved), topic = phone + "/phone";
        JSONObject reply = CloudService.signedIn(phone, "Ann", topic, family);
        UserInfo.getInstance(app).login(phone, "Ann", reply.getString("token"), topic);
        GateContainer.getInstance(app).setFamilyList(reply.getJSONArray("family"));
    }

    /** The app's singletons outlive Robolectric's application between tests: start each test as a new process. */
    public static void newProcess() throws Exception {
        Field f = CnetMqtt.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((CnetMqtt) f.get(null)).stopCnet();
        for (String c : new String[]{"data.GateContainer", "utils.HttpUtil", "utils.CnetMqtt", "utils.CnetServer",
                "data.UserInfo", "utils.SmartDB", "utils.AsynLoadImg", "utils.DlnaContaner", "utils.DlnaContaner2",
                "utils.WXUtil"}) {
            Field i = Class.forName("com.velvono.newsmart." + c).getDeclaredField("instance");
            i.setAccessible(true);
            i.set(null, null);
        }
        MConfig.auto_refresh = true;
        Field first = WelcomeActivity.class.getDeclaredField("first");
        first.setAccessible(true);
        first.set(null, true);
    }

    /** Lets the main thread run for ms of simulated time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the launcher screen. */
    public static Activity launch() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** The screen the app started last, built and shown as Android would, or null. */
    public static Activity next() {
        Intent intent;
        do { // other apps' screens (the camera plug-in's) are not ours to build
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) return null;
        } while (!BuildConfig.APPLICATION_ID.equals(intent.getComponent().getPackageName()));
        Parcel p = Parcel.obtain(); // as on a device, the new screen gets a parcelled copy of the extras
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every text the screen shows, in order. */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0) sb.append(t).append(" | ");
            else if (h != null && h.length() > 0) sb.append('(').append(h).append(") | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Prints what the screen shows and writes target/screens/NAME.png. */
    public static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + a.getClass().getSimpleName() + " (target/screens/" + name + ".png)\n" + texts(a));
    }
}
