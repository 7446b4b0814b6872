/*
 * Robolectric tests of the app's scenes (creation, editing, running, menu and list actions, notify
 * messages) together with gateway backup recovery and plug-in updates. They share GatewayTest's
 * static helpers and its simulated gateway GatewayTest.gw. Tests read the gateway's scenes, heard,
 * devices and plugins to verify what the app sent. keep() seeds scenes on the gateway before
 * home() opens, and act() builds action JSON for a named device. back() returns a finished child
 * screen's result to its parent by hand, and menu() puts home into edit mode before it opens a
 * scene's menu. After each test, GatewayTest's end() does the teardown.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.GatewayTest.click;
import static com.velvono.newsmart.GatewayTest.dialog;
import static com.velvono.newsmart.GatewayTest.dialogShows;
import static com.velvono.newsmart.GatewayTest.home;
import static com.velvono.newsmart.GatewayTest.id;
import static com.velvono.newsmart.GatewayTest.on;
import static com.velvono.newsmart.GatewayTest.rename;
import static com.velvono.newsmart.GatewayTest.row;
import static com.velvono.newsmart.GatewayTest.signedIn;
import static com.velvono.newsmart.GatewayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.activity.NoDispalyActivity;
import com.velvono.newsmart.activity.SceneActivity;
import com.velvono.newsmart.activity.SelectSceneActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;
import com.velvono.newsmart.view.BackupDialog;

import host.CloudService;
import host.Gateway;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void end() throws Exception {
        // A fresh GatewayTest instance is used only to run its teardown.
        new GatewayTest().end();
    }

    /** A scene the gateway keeps: its actions (result) and conditions as JSON arrays. */
    static JSONObject keep(int id, String name, String result, String condition) throws Exception {
        // Seeds type 1, enabled and shown; callers may override fields on the returned object, as
        // scene_show is overridden below.
        JSONObject s = new JSONObject("{\"scene_type\":1,\"scene_enable\":1,\"scene_show\":1}").put("scene_id", id)
                .put("scene_name", name).put("result", new JSONArray(result)).put("condition", new JSONArray(condition));
        // Added to the gateway's list, so the app reads it when it fetches scenes.
        GatewayTest.gw.scenes.add(s);
        return s;
    }

    static String act(String device, int endpoint, int action) throws Exception {
        // Device actions are kind 1 with an empty topic; e.g. act("Desk Plug", 1, 1) turns
        // endpoint 1 of that device on.
        return "{\"kind\":1,\"topic\":\"\",\"device_id\":\"" + id(device) + "\",\"endpoint\":" + endpoint + ",\"action\":" + action + "}";
    }

    /** Hands the result the child screen set back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        // The child must already have finished; otherwise there is no result to hand back.
        assertTrue(child.isFinishing());
        // Delivers the result as though the parent had started the child for a result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Screens.idle(100);
    }

    /** Opens the scene menu of a scene on the home grid (edit mode). */
    static void menu(Activity home, String scene) {
        // If the edit label already reads "save", home is in edit mode and a second click would
        // leave it.
        if (!home.getString(R.string.save).equals(((android.widget.TextView) home.findViewById(R.id.txt_edit)).getText().toString()))
            home.findViewById(R.id.txt_edit).performClick();
        Screens.idle(100);
        row(home, scene).performClick();
        Screens.idle(100);
    }

    @Test
    public void createASceneWithTimeActionsDelayNotifyAndConditionThenSave() throws Exception {
        signedIn("c1d2e3f4a5b6", "[]", false);
        Activity home = home();
        home.findViewById(R.id.addBtn).performClick();
        Screens.idle(100);
        // Picks the "create scene" entry from the add menu's dialog.
        click(dialog().getWindow().getDecorView(), home.getString(R.string.create_scene));
        Activity select = Screens.next();
        ListView types = select.findViewById(R.id.listView);
        // The second scene type opens the scene editor.
        types.performItemClick(types.getChildAt(1), 1, 1);
        Activity scene = Screens.next();
        assertEquals(SceneActivity.class, scene.getClass());

        rename(scene.findViewById(R.id.lyt_edit), "Evening");
        scene.findViewById(R.id.lyt_time).performClick();
        Activity time = Screens.next();
        // rb_section sets a time window; the four wheels select 18:00 to 23:30, which is stored as
        // "1800" and "2330".
        time.findViewById(R.id.rb_section).performClick();
        int[] wheels = {R.id.hour_start, R.id.min_start, R.id.hour_end, R.id.min_end}, at = {18, 0, 23, 30};
        for (int i = 0; i < 4; i++) ((WheelView) time.findViewById(wheels[i])).setSelection(at[i]);
        time.findViewById(R.id.btn_confirm).performClick();
        back(scene, time);
        scene.findViewById(R.id.add_action).performClick();
        Activity action = Screens.next();
        // "open" on Desk Plug becomes action 1 on endpoint 1.
        row(action, "Desk Plug").findViewById(R.id.open).performClick();
        back(scene, action);
        scene.findViewById(R.id.add_delay).performClick();
        Activity delay = Screens.next();
        ((WheelView) delay.findViewById(R.id.secondWheel)).setSelection(5);
        delay.findViewById(R.id.btn_confirm).performClick();
        back(scene, delay);
        scene.findViewById(R.id.add_action).performClick();
        action = Screens.next();
        // The right switch of Bedroom Switch becomes endpoint 2, action 2.
        row(action, "Bedroom Switch").findViewById(R.id.swicth_r).performClick();
        back(scene, action);
        scene.findViewById(R.id.add_notify).performClick();
        ((EditText) dialog().findViewById(R.id.edit)).setText("Evening has started");
        dialog().findViewById(R.id.btn_confirm).performClick();
        Screens.idle(100);
        ((ViewPager) scene.findViewById(R.id.viewpager)).setCurrentItem(1);
        scene.findViewById(R.id.add_link).performClick();
        Activity link = Screens.next();
        assertTrue(Screens.texts(link), Screens.texts(link).contains("Door Lock"));
        // btn1 makes the condition "state 1" on the door's endpoint 1.
        row(link, "Front Door").findViewById(R.id.btn1).performClick();
        back(scene, link);
        scene.findViewById(R.id.saveBtn).performClick();

        until(scene::isFinishing);
        assertEquals(home.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
        JSONObject kept = GatewayTest.gw.scenes.get(0);
        assertEquals("Evening", kept.getString("scene_name"));
        assertEquals("{\"start_time\":\"1800\",\"end_time\":\"2330\"}", kept.getJSONObject("time").toString());
        // The results keep the order in which they were added, with the notify message last as
        // kind 2.
        assertEquals(new JSONArray("[" + act("Desk Plug", 1, 1) + ",{\"kind\":0,\"delay_time\":5}," + act("Bedroom Switch", 2, 2)
                + ",{\"kind\":2,\"msg\":\"Evening has started\"}]").toString(), kept.getJSONArray("result").toString());
        assertEquals("[{\"kind\":1,\"topic\":\"\",\"device_id\":\"" + id("Front Door") + "\",\"endpoint\":1,\"state\":1}]",
                kept.getJSONArray("condition").toString());
        // The editor's result goes back to the type selector, which sends it on to home.
        back(select, scene);
        until(() -> Screens.texts(home).contains("Evening"));
    }

    @Test
    public void editASceneAskingBeforeLeavingUnsavedChanges() throws Exception {
        signedIn("c2d3e4f5a6b7", "[]", false);
        JSONObject kept = keep(1, "Morning", "[" + act("Desk Plug", 1, 1) + "]",
                "[{\"kind\":1,\"topic\":\"\",\"device_id\":\"" + id("Door Lock") + "\",\"endpoint\":1,\"state\":1}]");
        Activity home = home();
        until(() -> Screens.texts(home).contains("Morning"));
        menu(home, "Morning");
        dialog().findViewById(R.id.edit).performClick();
        Activity scene = Screens.next();
        rename(scene.findViewById(R.id.lyt_edit), "Wake Up");
        // Leaving with an unsaved rename asks first; "no" discards it, so home still shows
        // Morning.
        scene.onBackPressed();
        assertTrue(dialogShows(scene.getString(R.string.scene_hint)));
        dialog().findViewById(R.id.btn_no).performClick();
        assertTrue(scene.isFinishing());
        Screens.idle(600);
        assertTrue(Screens.texts(home).contains("Morning"));

        menu(home, "Morning");
        dialog().findViewById(R.id.edit).performClick();
        scene = Screens.next();
        rename(scene.findViewById(R.id.lyt_edit), "Wake Up");
        ((ViewPager) scene.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Editing a condition needs confirming; btn2 then sets state 0.
        row(scene, "Door Lock").findViewById(R.id.lyt_edit).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        Activity link = Screens.next();
        row(link, "Door Lock").findViewById(R.id.btn2).performClick();
        back(scene, link);
        scene.findViewById(R.id.saveBtn).performClick();
        until(scene::isFinishing);
        kept = GatewayTest.gw.scenes.get(0);
        assertEquals("Wake Up", kept.getString("scene_name"));
        assertEquals(0, kept.getJSONArray("condition").getJSONObject(0).getInt("state"));
        until(() -> Screens.texts(home).contains("Wake Up"));
    }

    @Test
    public void runASceneFromHomeItsDevicesChangeInOrder() throws Exception {
        signedIn("c3d4e5f6a7b8", "[]", false);
        keep(1, "Movie", "[" + act("Desk Plug", 1, 1) + ",{\"kind\":0,\"delay_time\":2}," + act("Hall Light", 1, 1) + "]", "[]");
        keep(2, "Unset", "[{\"kind\":0,\"delay_time\":3}]", "[]");
        Activity home = home();
        until(() -> Screens.texts(home).contains("Movie"));
        row(home, "Movie").performClick();
        // Desk Plug switches on first; Hall Light waits for the 2-second delay between the
        // actions.
        until(() -> on(home, "Desk Plug", R.id.dev_switch1));
        assertFalse(on(home, "Hall Light", R.id.dev_switch1));
        until(() -> on(home, "Hall Light", R.id.dev_switch1));

        // A scene with nothing to do asks to be set up instead of running.
        row(home, "Unset").performClick();
        assertEquals(home.getString(R.string.scene_config_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(SceneActivity.class, Screens.next().getClass());
        // Only Movie sent scene_control; the delay-only scene opened the editor instead.
        assertEquals(1, GatewayTest.gw.heard.stream().filter(h -> h.contains("scene_control")).count());
    }

    @Test
    public void theSceneMenuEnablesHidesDeletesAndMakesAShortcutThatRunsIt() throws Exception {
        Application app = signedIn("c4d5e6f7a8b9", "[]", false);
        JSONObject away = keep(1, "Away", "[" + act("Desk Plug", 1, 0) + "]", "[]");
        JSONObject night = keep(2, "Night", "[" + act("Hall Light", 1, 0) + "]", "[]");
        Activity home = home();
        until(() -> Screens.texts(home).contains("Night"));
        menu(home, "Away");
        dialog().findViewById(R.id.enable).performClick();
        until(() -> home.getString(R.string.save_suc).equals(ShadowToast.getTextOfLatestToast()));
        // Enable toggles the first scene off on the gateway.
        assertEquals(0, GatewayTest.gw.scenes.get(0).getInt("scene_enable"));

        menu(home, "Away");
        dialog().findViewById(R.id.shortcut).performClick();
        ShortcutManager shortcuts = (ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE);
        // Starting the activity with the pinned shortcut's intent sends scene_control for scene 1.
        Robolectric.buildActivity(NoDispalyActivity.class, shortcuts.getPinnedShortcuts().get(0).getIntent()).setup();
        until(() -> GatewayTest.gw.heard.contains("mqtt {\"scene_control\":{\"scene_id\":1}}"));

        menu(home, "Night");
        dialog().findViewById(R.id.show).performClick();
        // Hiding a scene clears scene_show and removes it from home.
        until(() -> GatewayTest.gw.scenes.get(1).optInt("scene_show") == 0 && !Screens.texts(home).contains("Night"));

        menu(home, "Away");
        dialog().findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> !Screens.texts(home).contains("Away"));
        assertEquals(home.getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
        // Only Night (id 2) remains after the delete.
        assertEquals(Arrays.asList(2), Arrays.asList(GatewayTest.gw.scenes.get(0).getInt("scene_id")));
    }

    @Test
    public void theSceneListEnablesShowsEditsDeletesAndAdds() throws Exception {
        signedIn("c5d6e7f8a9b0", "[]", false);
        // Away starts hidden, yet the scene list still shows it so that it can be shown again.
        keep(1, "Away", "[" + act("Desk Plug", 1, 0) + "]", "[]").put("scene_show", 0);
        keep(2, "Night", "[" + act("Hall Light", 1, 0) + "]", "[]");
        Activity home = home();
        home.findViewById(R.id.lyt_user).performClick();
        Screens.idle(500);
        home.findViewById(R.id.menu_scene).performClick();
        Activity list = Screens.next();
        until(() -> Screens.texts(list).contains("Away") && Screens.texts(list).contains("Night"));
        row(list, "Away").findViewById(R.id.show).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        // Confirming "show" sets scene_show back to 1 and reports success.
        until(() -> GatewayTest.gw.scenes.get(0).optInt("scene_show") == 1
                && list.getString(R.string.save_suc).equals(ShadowToast.getTextOfLatestToast()));
        row(list, "Night").findViewById(R.id.enable).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> GatewayTest.gw.scenes.get(1).optInt("scene_enable") == 0);
        row(list, "Night").findViewById(R.id.edit).performClick();
        assertEquals(SceneActivity.class, Screens.next().getClass());
        row(list, "Away").findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        until(() -> !Screens.texts(list).contains("Away"));
        list.findViewById(R.id.addBtn).performClick();
        assertEquals(SelectSceneActivity.class, Screens.next().getClass());
    }

    @Test
    public void aScenesNotifyReachesThePhoneAndOpensItsHint() throws Exception {
        Application app = signedIn("c6d7e8f9a0b1", "[]", false);
        keep(1, "Guard", "[{\"kind\":2,\"msg\":\"Someone is at the door\"}]", "[]");
        Activity home = home();
        until(() -> Screens.texts(home).contains("Guard"));
        row(home, "Guard").performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Opening the notification shows the message in a dialog naming its sender.
        n.contentIntent.send();
        Screens.idle(100);
        String hint = String.format(home.getString(R.string.msg_from), "Lake House", "Someone is at the door");
        assertTrue(dialogShows(hint));
    }

    @Test
    public void backupRecoveryRestoresTheNetworkOrSaysItFailed() throws Exception {
        Application app = signedIn("c7d8e9f0a1b2", "[]", false);
        Activity home = home();
        // The gateway is reset, so recovery from the backup must bring its devices back.
        GatewayTest.gw.reset();
        // The cloud's backup check (web/gateway/md5) opens this dialog; its stand-in is not here yet.
        new BackupDialog(app, GateContainer.getInstance(app).getGate(GatewayTest.gw.mac));
        dialog().findViewById(R.id.btn_yes).performClick();
        String suc = String.format(home.getString(R.string.recovery_suc), "");
        until(() -> dialogShows(suc));
        // Recovery restored seven devices.
        assertEquals(7, GatewayTest.gw.devices.size());

        GatewayTest.gw.stop();
        // A fresh gateway with the same MAC, whose backup is emptied, so recovery fails and the
        // message carries the reason.
        GatewayTest.gw = Gateway.start("c7d8e9f0a1b2");
        GatewayTest.gw.backup = "";
        new BackupDialog(app, GateContainer.getInstance(app).getGate(GatewayTest.gw.mac));
        dialog().findViewById(R.id.btn_yes).performClick();
        String fail = String.format(home.getString(R.string.recovery_fail), "\nno backup");
        until(() -> dialogShows(fail));
    }

    /** The gateway has the plug-in at 1.0.0 and the cloud a newer one: home, once it offers the update. */
    private static Activity offered(String plug, String version, int reset, String mac) throws Exception {
        // reset is passed to the cloud's entry for the plug-in; the tests below use 1 to get the
        // reboot prompt and 0 to finish without one.
        CloudService.addPlug(plug, version, "ipk".getBytes(), reset);
        Application app = signedIn(mac, "[]", false);
        GatewayTest.gw.plugins.put(plug, "1.0.0");
        // The update offer only appears after the service has fetched the cloud's plug-in list.
        Screens.launch(); // the launcher starts the service, which fetches the cloud's plug-in list
        AppTest.runService();
        until(() -> GateContainer.getInstance(app).getPlugs() != null);
        Activity home = AppTest.screenOf(MainActivity.class);
        // The offer dialog names the plug-in.
        until(() -> dialogShows(plug));
        return home;
    }

    @Test
    public void aNewerPlugInIsOfferedUpdatedWithProgressThenTheGatewayReboots() throws Exception {
        Activity home = offered("doorbell", "1.1.0", 1, "c8d9e0f1a2b3");
        dialog().findViewById(R.id.btn_update).performClick();
        // With reset set, success is wrapped in the reboot prompt.
        until(() -> dialogShows(String.format(home.getString(R.string.need_reboot),
                String.format(home.getString(R.string.update_suc), "doorbell", ""))));
        assertEquals("1.1.0", GatewayTest.gw.plugins.get("doorbell"));
        dialog().findViewById(R.id.btn_yes).performClick();
        // "yes" makes the gateway reboot exactly once.
        until(() -> GatewayTest.gw.reboots == 1);
        assertEquals(home.getString(R.string.rebooted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlugInUpdateThatReportsProgressForMinutesIsNotCutOffByTheThirtySecondTimeout() throws Exception {
        Activity home = offered("chime", "2.0.0", 0, "d0e1f2a3b4c5");
        Application app = home.getApplication();
        GatewayTest.gw.stop(); // a slow gateway's reports are given below, 20 s apart
        // With no gateway answering, the only reports are the ones injected below through
        // parseMsg.
        GatewayTest.gw = null;
        dialog().findViewById(R.id.btn_update).performClick();
        String report = "{\"cmd_result\":{\"org_cmd\":\"route_control_update\",\"value\":%d,\"description\":\"\"}}";
        for (int p = 20; p <= 80; p += 20) {
            // Each step advances 20 s, so by the 80% report 80 s have passed, far beyond 30 s, and
            // the dialog must still be tracking progress.
            Screens.idle(20_000);
            CnetMqtt.getInstance(app).parseMsg("d0e1f2a3b4c5", String.format(report, p));
            Screens.idle(100);
            assertEquals(p, ((NumberProgressBar) dialog().findViewById(R.id.number_progress_bar)).getProgress());
        }
        // A report with value 0 after progress completes the update, and success is shown.
        CnetMqtt.getInstance(app).parseMsg("d0e1f2a3b4c5", String.format(report, 0));
        until(() -> dialogShows(String.format(home.getString(R.string.update_suc), "chime", "")));
    }

    @Test
    public void theSceneEditorRefusesTooManyActionsOrConditionsANoDelayAndAnEmptyTimeWindow() throws Exception {
        signedIn("c9d0e1f2a3b4", "[]", false);
        StringBuilder many = new StringBuilder("[");
        // 21 actions, alternating off and on, exceed the action limit.
        for (int i = 0; i < 21; i++) many.append(i > 0 ? "," : "").append(act("Desk Plug", 1, i % 2));
        keep(1, "Busy", many + "]", "[]");
        StringBuilder when = new StringBuilder("[");
        // 11 conditions exceed the condition limit.
        for (int i = 0; i < 11; i++)
            when.append(i > 0 ? "," : "").append("{\"kind\":1,\"topic\":\"\",\"device_id\":\"" + id("Motion") + "\",\"endpoint\":1,\"state\":1}");
        keep(2, "Picky", "[" + act("Desk Plug", 1, 1) + "]", when + "]");
        Activity home = home();
        until(() -> Screens.texts(home).contains("Picky"));
        // Pairs scene 0 (Busy) or 1 (Picky) with the message its save is refused with.
        int[][] refused = {{0, R.string.scene_actions_limit}, {1, R.string.scene_conditions_limit}};
        for (int[] r : refused) {
            menu(home, r[0] == 0 ? "Busy" : "Picky");
            dialog().findViewById(R.id.edit).performClick();
            Activity scene = Screens.next();
            rename(scene.findViewById(R.id.lyt_edit), "Renamed");
            scene.findViewById(R.id.saveBtn).performClick();
            assertTrue(dialogShows(home.getString(r[1])));
            // A refused save keeps the editor open.
            assertFalse(scene.isFinishing());
        }
        menu(home, "Busy");
        dialog().findViewById(R.id.edit).performClick();
        Activity scene = Screens.next();
        scene.findViewById(R.id.add_delay).performClick();
        Activity delay = Screens.next();
        // Confirming without choosing any delay is refused, and the screen stays open.
        delay.findViewById(R.id.btn_confirm).performClick();
        assertEquals(home.getString(R.string.time_delay_error), ShadowToast.getTextOfLatestToast());
        assertFalse(delay.isFinishing());
        scene.findViewById(R.id.lyt_time).performClick();
        Activity time = Screens.next();
        time.findViewById(R.id.rb_section).performClick();
        // A time window left at its defaults is empty, so it is refused as well.
        time.findViewById(R.id.btn_confirm).performClick();
        assertEquals(home.getString(R.string.time_sec_error), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
        // No refused save sent an update to the gateway.
        assertEquals(0, GatewayTest.gw.heard.stream().filter(h -> h.contains("scene_update")).count());
    }
}
