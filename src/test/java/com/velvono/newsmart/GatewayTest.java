package com.velvono.newsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.view.SwitchButton;

import host.Gateway;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    static Gateway gw;

    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void end() throws Exception {
        Screens.newProcess();
        if (gw != null) gw.stop();
        gw = null;
    }

    /** A saved sign-in whose current family holds the gateway (rooms as JSON), the app started again, its MQTT up. */
    static Application signedIn(String mac, String rooms, boolean onItsWifi) throws Exception {
        Application app = Screens.grant(true);
        gw = Gateway.start(mac);
        UserInfo.getInstance(app).login("13800000001", "Ann", "tok", "13800000001/phone");
        GateContainer.getInstance(app).setFamilyList(new JSONArray("[{\"_id\":\"f1\",\"name\":\"Lake House\",\"isAdmin\":9,"
                + "\"user\":[{\"nickname\":\"Ann\",\"phone\":\"13800000001\",\"isAdmin\":9}],\"room\":" + rooms + ","
                + "\"gateway\":[{\"name\":\"Hall\",\"mac\":\"" + mac.toUpperCase() + "\"}],\"camera\":[]}]"));
        if (onItsWifi) { // the phone on the gateway's Wi-Fi: its BSSID is the MAC, the gateway is the DHCP server
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setBSSID(mac.replaceAll("(..)(?!$)", "$1:"));
            shadowOf(wifi).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.serverAddress = 0x0100007f;
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        Screens.newProcess();
        app.onCreate();
        until(() -> CnetMqtt.getInstance(app).refresh(new ArrayList<>())[onItsWifi ? 1 : 0]);
        return app;
    }

    /** Opens the app to its home screen and waits for the gateway's devices. */
    static Activity home() {
        Screens.launch();
        Screens.idle(500);
        Activity home = Screens.next();
        assertEquals(MainActivity.class, home.getClass());
        until(() -> Screens.texts(home).contains("Desk Plug"));
        return home;
    }

    /** Lets the app and the hosts run until the condition holds (at most 8 s). */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 80; i++) {
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Screens.idle(50);
        }
        fail("timed out" + (gw == null ? "" : ", the gateway heard " + gw.heard));
    }

    /** The visible view showing this text under root, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The list row showing this text. */
    static View row(Activity a, String text) {
        View v = text(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    static String id(String name) throws Exception {
        for (int i = 0; i < gw.devices.size(); i++)
            if (gw.devices.get(i).getString("device_name").equals(name)) return gw.devices.get(i).getString("device_id");
        return null;
    }

    @Test
    public void homeShowsTheDevicesAndSwitchesThem() throws Exception {
        signedIn("a1b2c3d4e5f6", "[]", false);
        Activity home = home();
        String shown = Screens.texts(home);
        for (String name : new String[]{"Hall Light", "Bedroom Switch", "Front Door", "Motion", "Button", "Door Lock"})
            assertTrue(shown, shown.contains(name));

        row(home, "Desk Plug").findViewById(R.id.dev_switch1).performClick();
        until(() -> gw.heard.size() > 0 && gwState("Desk Plug", 1) == 1);
        assertTrue(gw.heard.toString(), gw.heard.get(gw.heard.size() - 1).startsWith("mqtt {\"device_control\""));

        gw.say("{\"device_status\":{\"device_id\":\"" + id("Bedroom Switch") + "\",\"endpoint\":2,\"state\":1}}");
        until(() -> ((SwitchButton) row(home, "Bedroom Switch").findViewById(R.id.dev_switch2)).isChecked());
        assertTrue(((SwitchButton) row(home, "Desk Plug").findViewById(R.id.dev_switch1)).isChecked());
    }

    @Test
    public void onTheGatewaysWifiCommandsAndRemoteKeysGoOverTheLan() throws Exception {
        signedIn("b2c3d4e5f6a1", "[]", true);
        Activity home = home();
        row(home, "Desk Plug").findViewById(R.id.dev_switch1).performClick();
        until(() -> gwState("Desk Plug", 1) == 1);
        assertTrue(gw.heard.toString(), gw.heard.get(gw.heard.size() - 1).startsWith("lan {\"device_control\""));

        home.findViewById(R.id.lyt_remote).performClick();
        Screens.idle(500);
        assertEquals(View.GONE, home.findViewById(R.id.tv_wifi).getVisibility());
        home.findViewById(R.id.btn_vol_up).performClick();
        until(() -> gw.heard.contains("lan {\"ott_control\":{\"key\":24,\"cap\":0}}"));

        // The link drops; a command sent before the app reconnects falls back to MQTT as plain JSON.
        gw.drop();
        Thread.sleep(200);
        home.findViewById(R.id.btn_vol_down).performClick();
        until(() -> gw.heard.contains("mqtt {\"ott_control\":{\"key\":25,\"cap\":0}}"));
    }

    static int gwState(String name, int endpoint) {
        try {
            return gw.state(id(name), endpoint);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
