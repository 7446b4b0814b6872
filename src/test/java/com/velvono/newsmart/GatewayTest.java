/*
 * Robolectric tests of the home screen and the gateway screens against a Gateway from the host
 * package, together with the static helpers that GatewayCloudTest also uses. signedIn starts a
 * Gateway under the shared field gw, saves a sign-in whose family holds it, can place the phone on
 * the gateway's Wi-Fi, restarts the app, and waits for the link. The helpers find views by their
 * exact visible text, tap and pull them, and poll with until, which interleaves real sleeps with
 * Screens.idle so the app and the hosts both advance. Each test then checks the gateway's own
 * state (devices, heard, channel) or the screen, and end stops the gateway and restarts the
 * process after every test.
 */
package com.velvono.newsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvono.newsmart.activity.AddDeviceActivity;
import com.velvono.newsmart.activity.AddResultActivity;
import com.velvono.newsmart.activity.DetailActivity;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.CnetServer;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;
import com.velvono.newsmart.view.SwitchButton;

import host.Gateway;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * The running gateway of the current test, or null when none is running; end, until's failure
     * message, id and gwState all read it.
     */
    static Gateway gw;

    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void end() throws Exception {
        // The app's process is reset before the gateway stops, and the field is then cleared so a
        // later test never reaches a stopped gateway.
        Screens.newProcess();
        if (gw != null) gw.stop();
        gw = null;
    }

    /** A saved sign-in (the cloud's) whose family holds the gateway (rooms as JSON), the app started again, its MQTT up. */
    static Application signedIn(String mac, String rooms, boolean onItsWifi) throws Exception {
        Application app = Screens.grant(true);
        gw = Gateway.start(mac);
        // The family's gateway MAC is upper-cased ("a1b2c3d4e5f6" becomes "A1B2C3D4E5F6") to match
        // the form the rooms' device entries use.
        Screens.savedSignIn(app, new JSONObject("{\"name\":\"Lake House\",\"room\":" + rooms + ","
                + "\"gateway\":[{\"name\":\"Hall\",\"mac\":\"" + mac.toUpperCase() + "\"}],\"camera\":[]}"));
        if (onItsWifi) { // the phone on the gateway's Wi-Fi: its BSSID is the MAC, the gateway is the DHCP server
            Screens.phone(false);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // The regex puts a colon after each pair of characters except the last, which the
            // lookahead excludes: "b2c3d4e5f6a1" becomes "b2:c3:d4:e5:f6:a1".
            shadowOf(wifi.getConnectionInfo()).setBSSID(mac.replaceAll("(..)(?!$)", "$1:"));
        }
        // The restart comes after the sign-in and Wi-Fi are set, so the app starts up already
        // seeing both.
        Screens.newProcess();
        app.onCreate();
        // The wait uses refresh's index 1 on the gateway's Wi-Fi and index 0 otherwise, so each
        // mode waits for the link it will use.
        until(() -> CnetMqtt.getInstance(app).refresh(new ArrayList<>())[onItsWifi ? 1 : 0]);
        return app;
    }

    /** Opens the app to its home screen and waits for the gateway's devices. */
    static Activity home() {
        // After the launch and a 500 ms idle, the next started activity must be MainActivity;
        // waiting for "Desk Plug" then makes sure the gateway's device list has arrived.
        Screens.launch();
        Screens.idle(500);
        Activity home = Screens.next();
        assertEquals(MainActivity.class, home.getClass());
        until(() -> Screens.texts(home).contains("Desk Plug"));
        return home;
    }

    /** Lets the app and the hosts run until the condition holds (at most 8 s). */
    static void until(BooleanSupplier done) {
        // The condition is checked before each pause, so one that already holds returns at once.
        // Each of the 80 rounds sleeps 50 ms of real time (so the host threads run) and then idles
        // the app 50 ms, which adds up to about 8 s.
        for (int i = 0; i < 80; i++) {
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Screens.idle(50);
        }
        // On timeout the message lists what the gateway received, which shows how far the exchange
        // got.
        fail("timed out" + (gw == null ? "" : ", the gateway heard " + gw.heard));
    }

    /** The visible view showing this text under root, or null. */
    static TextView text(View root, String text) {
        // A hidden view hides its whole subtree, because the search returns before looking at its
        // children.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is on the whole text, exactly, not on a substring.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            // The search runs depth-first in child order, so when several views show the same
            // text, the first one found wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The list row showing this text. */
    static View row(Activity a, String text) {
        // The text must be visible inside a list row; otherwise v becomes null, or the climb below
        // runs out of parents.
        View v = text(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the view showing this text (or its nearest clickable parent). */
    static void click(View root, String text) {
        View v = text(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        // Climbing to the nearest clickable ancestor lets a label inside a button or row trigger
        // that button or row.
        v.performClick();
    }

    /** Pulls the home screen's list down and lets go. */
    static void pull(Activity home) {
        // A pull moves from y 100 to 500 and then 900 (the loop stops before 1300), an 800 px
        // drag, and is released at 900.
        View pull = home.findViewById(R.id.pull_to_refresh);
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 500; y <= 900; y += 400)
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    static Dialog dialog() {
        // This is the most recently shown dialog, which may already be closed, or null if no
        // dialog has been shown yet.
        return ShadowDialog.getLatestDialog();
    }

    static boolean dialogShows(String text) {
        // The null check lets this run inside until before any dialog has appeared.
        return dialog() != null && text(dialog().getWindow().getDecorView(), text) != null;
    }

    static boolean on(Activity a, String device, int button) {
        return ((SwitchButton) row(a, device).findViewById(button)).isChecked();
    }

    /** Taps a rename button and confirms the new name in its dialog. */
    static void rename(View button, String name) {
        // The dialog opened by this tap becomes the latest one, so the two lookups below read its
        // field and its confirm button.
        button.performClick();
        ((EditText) dialog().findViewById(R.id.edit)).setText(name);
        dialog().findViewById(R.id.check).performClick();
        Screens.idle(100);
    }

    /**
     * Returns the id of the first device on the gateway with this exact name, or null when none
     * has it; gw must be set.
     */
    static String id(String name) throws Exception {
        for (int i = 0; i < gw.devices.size(); i++)
            if (gw.devices.get(i).getString("device_name").equals(name)) return gw.devices.get(i).getString("device_id");
        return null;
    }

    @Test
    public void homeShowsTheFamilysDevicesByRoomAndRefreshesOnAPull() throws Exception {
        signedIn("a1b2c3d4e5f6", "[{\"name\":\"Study\",\"list\":[{\"mac\":\"A1B2C3D4E5F6\","
                + "\"deviceId\":\"00158dd4e5f601\"},{\"mac\":\"A1B2C3D4E5F6\",\"deviceId\":\"00158dd4e5f602\"}]}]", false);
        // Sets the first endpoint's state to 1 before the app loads, so home must show that device
        // as on; the check on Hall Light below expects exactly that.
        gw.device("00158dd4e5f602").getJSONArray("endpoints").getJSONObject(0).put("state", 1);
        Activity home = home();
        String shown = Screens.texts(home);
        for (String name : new String[]{"Hall Light", "Bedroom Switch", "Front Door", "Motion", "Button", "Door Lock"})
            assertTrue(shown, shown.contains(name));
        assertTrue(on(home, "Hall Light", R.id.dev_switch1));

        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        until(() -> !Screens.texts(home).contains("Motion"));
        assertTrue(Screens.texts(home).contains("Desk Plug") && Screens.texts(home).contains("Hall Light"));
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(0);

        // A device added to the gateway after home has loaded only shows up through the pull.
        gw.add("700B", "Porch Light");
        pull(home);
        until(() -> Screens.texts(home).contains("Porch Light"));

        row(home, "Desk Plug").performClick();
        Activity detail = Screens.next();
        assertEquals(DetailActivity.class, detail.getClass());
        assertTrue(Screens.texts(detail), Screens.texts(detail).contains("00158dd4e5f601"));
    }

    @Test
    public void switchADeviceOnAndOffAndShowWhatTheGatewayReports() throws Exception {
        signedIn("a5b6c7d8e9fa", "[]", false);
        Activity home = home();
        row(home, "Desk Plug").findViewById(R.id.dev_switch1).performClick();
        // The tap counts only once the gateway's own endpoint state changes, not when the switch
        // is redrawn.
        until(() -> gwState("Desk Plug", 1) == 1);
        // Off the gateway's Wi-Fi, the last message the gateway heard must have come over MQTT.
        assertTrue(gw.heard.toString(), gw.heard.get(gw.heard.size() - 1).startsWith("mqtt {\"device_control\""));
        Screens.idle(1000);
        row(home, "Desk Plug").findViewById(R.id.dev_switch1).performClick();
        until(() -> gwState("Desk Plug", 1) == 0);

        // A status pushed by the gateway must turn on the second switch of the named device, while
        // the plug switched off above stays off.
        gw.say("{\"device_status\":{\"device_id\":\"" + id("Bedroom Switch") + "\",\"endpoint\":2,\"state\":1}}");
        until(() -> on(home, "Bedroom Switch", R.id.dev_switch2));
        assertTrue(!on(home, "Desk Plug", R.id.dev_switch1));
    }

    @Test
    public void onTheGatewaysWifiCommandsAndRemoteKeysGoOverTheLan() throws Exception {
        signedIn("b2c3d4e5f6a1", "[]", true);
        Activity home = home();
        row(home, "Desk Plug").findViewById(R.id.dev_switch1).performClick();
        until(() -> gwState("Desk Plug", 1) == 1);
        // On the gateway's Wi-Fi, the same command has to arrive with the "lan" prefix.
        assertTrue(gw.heard.toString(), gw.heard.get(gw.heard.size() - 1).startsWith("lan {\"device_control\""));

        home.findViewById(R.id.lyt_remote).performClick();
        Screens.idle(500);
        assertEquals(View.GONE, home.findViewById(R.id.tv_wifi).getVisibility());
        home.findViewById(R.id.btn_vol_up).performClick();
        // The volume-up key must reach the gateway as key 24 over the LAN.
        until(() -> gw.heard.contains("lan {\"ott_control\":{\"key\":24,\"cap\":0}}"));

        // The link drops; a command sent before the app reconnects falls back to MQTT as plain JSON.
        gw.drop();
        // isCnet returns null once the dropped link is no longer treated as open; the command
        // after this wait must then go out as plain JSON over MQTT with key 25.
        until(() -> CnetServer.getInstance(home).isCnet() == null); // the closed link is not taken for a live one
        Thread.sleep(200);
        home.findViewById(R.id.btn_vol_down).performClick();
        until(() -> gw.heard.contains("mqtt {\"ott_control\":{\"key\":25,\"cap\":0}}"));
    }

    @Test
    public void renameAndDeleteADeviceInEditMode() throws Exception {
        signedIn("c3d4e5f6a1b2", "[]", false);
        Activity home = home();
        String plug = id("Desk Plug"), motion = id("Motion");
        home.findViewById(R.id.txt_edit_dev).performClick();
        Screens.idle(100);
        // Edit mode is entered first; the rename button is only used with edit mode on.
        rename(row(home, "Desk Plug").findViewById(R.id.lyt_edit), "Reading Lamp");
        until(() -> Screens.texts(home).contains("Reading Lamp"));
        assertEquals(home.getString(R.string.rename_suc), ShadowToast.getTextOfLatestToast());
        // The new name must be saved on the gateway's device, not only shown on screen.
        assertEquals("Reading Lamp", gw.device(plug).getString("device_name"));

        row(home, "Motion").findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> !Screens.texts(home).contains("Motion"));
        assertEquals(home.getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
        // After the confirmed delete, gw.device returns null for the deleted id.
        assertEquals(null, gw.device(motion));
    }

    @Test
    public void addADeviceThatJoinsDuringThePermit() throws Exception {
        signedIn("d4e5f6a1b2c3", "[]", false);
        gw.nearby.add("700A");
        Activity home = home();
        home.findViewById(R.id.addBtn).performClick();
        Screens.idle(100);
        click(dialog().getWindow().getDecorView(), home.getString(R.string.add_device));
        Activity select = Screens.next();
        GridView grid = select.findViewById(R.id.grid_device);
        grid.performItemClick(grid.getChildAt(7), 7, 7); // the wall plug
        Activity add = Screens.next();
        assertEquals(AddDeviceActivity.class, add.getClass());
        // The add screen finishes once the queued device has joined, and it then hands over to the
        // result screen.
        until(add::isFinishing);
        assertEquals(home.getString(R.string.search_suc), ShadowToast.getTextOfLatestToast());
        String id = gw.devices.get(7).getString("device_id");
        // Default names are the wall-plug label followed by the last four characters of the device
        // id.
        String name = home.getString(R.string.wall_plug) + id.substring(id.length() - 4);
        Activity result = Screens.next();
        assertEquals(AddResultActivity.class, result.getClass());
        assertTrue(Screens.texts(result), Screens.texts(result).contains(name));
        until(() -> Screens.texts(home).contains(name));
        // Returning RESULT_OK from the add screen must close the selection screen as well.
        shadowOf(select).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
    }

    @Test
    public void zigbeeChannelAndFactoryResetFromTheGatewayList() throws Exception {
        signedIn("e5f6a1b2c3d4", "[]", false);
        Activity home = home();
        home.findViewById(R.id.lyt_user).performClick();
        Screens.idle(500);
        home.findViewById(R.id.menu_gate).performClick();
        Activity gates = Screens.next();
        Screens.idle(100);
        ViewGroup menu = (ViewGroup) ((ViewGroup) ((ListView) gates.findViewById(R.id.listView)).getChildAt(0)).getChildAt(1);
        menu.getChildAt(0).performClick();
        dialog().findViewById(R.id.rb_switch).performClick();
        ((WheelView) dialog().findViewById(R.id.channel)).setSelection(4);
        dialog().findViewById(R.id.btn_confirm).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> gw.channel == 15 && gates.getString(R.string.reset_success).equals(ShadowToast.getTextOfLatestToast()));
        // Changing the channel keeps all seven devices.
        assertEquals(7, gw.devices.size());

        // Confirming this time without the rb_switch choice sends the factory reset, which empties
        // the gateway's devices and arrives as gateway_factory over MQTT.
        menu.getChildAt(0).performClick();
        dialog().findViewById(R.id.btn_confirm).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> gw.devices.isEmpty());
        assertTrue(gw.heard.contains("mqtt {\"gateway_factory\":{}}"));
    }

    @Test
    public void theDeviceAndSceneOrderDraggedStaysAfterARestart() throws Exception {
        Application app = signedIn("a2b3c4d5e6f7", "[]", false);
        SceneTest.keep(1, "Early", "[]", "[]");
        SceneTest.keep(2, "Late", "[]", "[]");
        Activity home = home();
        // Scenes load on their own, so the drag waits until the later scene is shown.
        until(() -> Screens.texts(home).contains("Late"));
        drag(home, R.id.txt_edit_dev, "Door Lock", "Desk Plug");
        drag(home, R.id.txt_edit, "Late", "Early");

        // The order must survive a fresh process: Door Lock before Desk Plug and Late before Early
        // in the shown text.
        Screens.newProcess();
        app.onCreate();
        Activity again = home();
        until(() -> Screens.texts(again).contains("Late"));
        String shown = Screens.texts(again);
        assertTrue(shown, shown.indexOf("Door Lock") < shown.indexOf("Desk Plug") && shown.indexOf("Late") < shown.indexOf("Early"));
    }

    /** In edit mode, long-presses one item and drags it onto another, then leaves edit mode (which saves the order). */
    static void drag(Activity home, int edit, String item, String onto) {
        home.findViewById(edit).performClick();
        Screens.idle(100);
        int[] at = new int[2];
        // The target's screen position is read before the long-press, which starts the drag; the
        // move and release are then sent 1 px inside the target's top-left corner so they land on
        // its row.
        row(home, onto).getLocationOnScreen(at);
        row(home, item).performLongClick();
        View scroll = home.findViewById(R.id.main_root);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + 1, at[1] + 1, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        // The second tap leaves edit mode, and that is when the order is saved, as the javadoc
        // says.
        home.findViewById(edit).performClick();
        Screens.idle(100);
    }

    @Test
    public void aGatewayThatDoesNotAnswerGivesTheTimeoutHint() throws Exception {
        signedIn("a3b4c5d6e7f8", "[]", false);
        Activity home = home();
        gw.stop();
        // Clearing gw also drops the gateway's messages from until's failure text, since no
        // gateway is running.
        gw = null;
        home.findViewById(R.id.txt_edit_dev).performClick();
        Screens.idle(100);
        rename(row(home, "Desk Plug").findViewById(R.id.lyt_edit), "Reading Lamp");
        // The timeout hint must be absent after 9 s and shown by 10.5 s, so it appears between
        // those two times.
        Screens.idle(9000);
        assertEquals(null, text(dialog().getWindow().getDecorView(), String.format(home.getString(R.string.link_opt_error), "Hall")));
        Screens.idle(1500);
        assertTrue(dialogShows(String.format(home.getString(R.string.link_opt_error), "Hall")));
    }

    @Test
    public void theListKeepsTheDevicesItKnowsAndIgnoresWhatIsNotForIt() throws Exception {
        signedIn("a4b5c6d7e8f9", "[]", false);
        // Fridge (7FFF) and a device whose id is "0" must not be listed.
        gw.add("7FFF", "Fridge");
        gw.add("7002", "Nobody").put("device_id", "0");
        // A device with an empty name is shown under the button-sensor label plus the last four
        // characters of its id.
        String button = gw.add("7101", "").getString("device_id");
        // Three Gang gets a third endpoint that is on, and below its endpoint at index 1 is set on
        // too; its first switch must then show off and its second on.
        gw.add("7009", "Three Gang").getJSONArray("endpoints").put(new JSONObject().put("endpoint", 3).put("state", 1));
        gw.device(id("Three Gang")).getJSONArray("endpoints").getJSONObject(1).put("state", 1);
        Activity home = home();
        String shown = Screens.texts(home);
        assertTrue(shown, shown.contains(home.getString(R.string.button_sensor) + button.substring(button.length() - 4)));
        assertTrue(shown, !shown.contains("Fridge") && !shown.contains("Nobody"));
        View three = row(home, "Three Gang");
        assertTrue(!((SwitchButton) three.findViewById(R.id.dev_switch1)).isChecked()
                && ((SwitchButton) three.findViewById(R.id.dev_switch2)).isChecked());

        // A gateway whose MAC is not in the family reports a device list and switches Hall Light
        // on; Hall Light staying off shows the app ignores both messages.
        Gateway other = Gateway.start("b5c6d7e8f9a4");
        other.say("{\"device_list\":" + new JSONArray(other.devices) + "}");
        other.say("{\"device_status\":{\"device_id\":\"" + id("Hall Light") + "\",\"endpoint\":1,\"state\":1}}");
        other.stop();
        // A device list cut off after "[" must neither stop the status that follows from applying
        // nor clear the list, so Three Gang is still shown.
        gw.say("{\"device_list\":[");
        gw.say("{\"device_status\":{\"device_id\":\"" + id("Desk Plug") + "\",\"endpoint\":1,\"state\":1}}");
        until(() -> on(home, "Desk Plug", R.id.dev_switch1));
        assertTrue(!on(home, "Hall Light", R.id.dev_switch1));
        assertTrue(Screens.texts(home).contains("Three Gang"));
    }

    static int gwState(String name, int endpoint) {
        // Checked exceptions from id and the JSON lookups are rethrown unchecked, so this method
        // can run inside an until lambda, since BooleanSupplier cannot throw checked exceptions.
        try {
            return gw.endpoint(id(name), endpoint).getInt("state");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
