/*
 * Robolectric tests that drive the app's screens against the host package's CloudService and
 * Gateway. Each test seeds a family, and sometimes a gateway, through CloudService, then acts
 * through the UI and checks the result in the cloud's family JSON or on screen. The tests reuse
 * GatewayTest's static helpers and its shared gw field. signedInWithGateway sets gw, and end
 * (through GatewayTest.end) stops it after every test so no gateway leaks into the next one.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.GatewayTest.click;
import static com.velvono.newsmart.GatewayTest.dialog;
import static com.velvono.newsmart.GatewayTest.dialogShows;
import static com.velvono.newsmart.GatewayTest.home;
import static com.velvono.newsmart.GatewayTest.id;
import static com.velvono.newsmart.GatewayTest.pull;
import static com.velvono.newsmart.GatewayTest.rename;
import static com.velvono.newsmart.GatewayTest.row;
import static com.velvono.newsmart.GatewayTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dd.CircularProgressButton;
import com.velvono.newsmart.activity.AddResultActivity;
import com.velvono.newsmart.activity.BindGatewayActivity;
import com.velvono.newsmart.activity.CaptureActivity;
import com.velvono.newsmart.activity.JoinFamilyActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.CnetMqtt;

import host.CloudService;
import host.Gateway;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GatewayCloudTest {
    /**
     * Runs once before any test in the class, so the hosts are up before a test adds families or
     * gateways.
     */
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void end() throws Exception {
        // Reuses GatewayTest's cleanup: it starts a new process and stops and clears the shared
        // gw, so each test begins without the previous test's gateway.
        new GatewayTest().end();
    }

    /** The admin's family (with these rooms) holds a running gateway of this MAC; signed in through the screens, home shows its devices. */
    static String signedInWithGateway(String phone, String mac, String... rooms) throws Exception {
        String id = FamilyTest.family(phone, "Eve", "Eve Home");
        // Each room starts with an empty "list" array, so the family holds no devices in any room
        // until a test places one.
        for (String room : rooms) CloudService.addRoom(id, new JSONObject().put("name", room).put("list", new JSONArray()));
        CloudService.addGateway(id, "Hall", mac);
        // Sets the shared field that GatewayTest.id, gwState and end all read; without it those
        // helpers would find no gateway.
        GatewayTest.gw = Gateway.start(mac);
        return id;
    }

    /**
     * Opens the add menu from home and taps the entry whose text equals the given string resource,
     * then returns the activity that entry started; if no visible view in the dialog shows that
     * text, click fails on null.
     */
    static Activity menu(Activity home, int item) {
        home.findViewById(R.id.addBtn).performClick();
        // Lets the menu dialog appear before dialog() reads the latest one.
        Screens.idle(100);
        click(dialog().getWindow().getDecorView(), home.getString(item));
        return Screens.next();
    }

    @Test
    public void bindAGatewayByNameAndDeviceId() throws Exception {
        String id = FamilyTest.family("13400000001", "Eve", "Eve Home");
        Activity home = FamilyTest.signIn("13400000001");
        Activity bind = menu(home, R.string.bind_gate);
        assertEquals(BindGatewayActivity.class, bind.getClass());
        ((EditText) bind.findViewById(R.id.edit_name)).setText("Attic");
        ((EditText) bind.findViewById(R.id.edit_did)).setText("ab12cd34ef01");
        bind.findViewById(R.id.start).performClick();
        // The bind button reports completion by reaching progress 100; waiting on that keeps the
        // cloud check below from running before the bind finishes.
        until(() -> ((CircularProgressButton) bind.findViewById(R.id.start)).getProgress() == 100);
        assertTrue(GatewayTest.text(bind.getWindow().getDecorView(), bind.getString(R.string.bind_suc)) != null);
        // The cloud stores the MAC upper-cased: "ab12cd34ef01" typed in is saved as
        // "AB12CD34EF01".
        assertEquals("[{\"name\":\"Attic\",\"mac\":\"AB12CD34EF01\"}]", CloudService.family(id).getJSONArray("gateway").toString());
    }

    @Test
    public void aScannedGatewayOfAnotherFamilyOffersToJoinIt() throws Exception {
        String other = FamilyTest.family("13400000002", "Fay", "Fay Home");
        CloudService.addGateway(other, "Fay Hall", "ab12cd34ef02");
        FamilyTest.family("13400000003", "Gus", "Gus Home");
        Activity home = FamilyTest.signIn("13400000003");
        Activity capture = menu(home, R.string.scan);
        assertEquals(CaptureActivity.class, capture.getClass());
        // The scanned code names a gateway already bound to Fay's family, not to Gus's.
        FamilyTest.scan(capture, "{\"gate\":{\"mac\":\"ab12cd34ef02\"}}");
        Activity bind = AccountTest.screen();
        assertEquals(BindGatewayActivity.class, bind.getClass());
        // The scanned MAC fills the device-id field exactly as scanned, still lower-case.
        assertEquals("ab12cd34ef02", ((EditText) bind.findViewById(R.id.edit_did)).getText().toString());
        ((EditText) bind.findViewById(R.id.edit_name)).setText("Mine");
        bind.findViewById(R.id.start).performClick();
        // Because the gateway belongs to another family, binding asks first (bind_hint);
        // confirming leads to the join screen for that family.
        until(() -> dialogShows(bind.getString(R.string.bind_hint)));
        dialog().findViewById(R.id.btn_yes).performClick();
        Activity join = AccountTest.screen();
        assertEquals(JoinFamilyActivity.class, join.getClass());
        assertTrue(Screens.texts(join), Screens.texts(join).contains("Fay Home"));
    }

    @Test
    public void renameInTheGatewayListAndUnbindOnTheFamilyCard() throws Exception {
        String id = signedInWithGateway("13400000004", "ab12cd34ef03");
        Activity home = FamilyTest.signIn("13400000004");
        // "Desk Plug" is among the gateway's devices, so its appearance shows that home has loaded
        // them.
        until(() -> Screens.texts(home).contains("Desk Plug"));
        home.findViewById(R.id.lyt_user).performClick();
        Screens.idle(500);
        home.findViewById(R.id.menu_gate).performClick();
        Activity gates = Screens.next();
        Screens.idle(100);
        // The first row of the gateway list holds a menu group as its second child; in that group,
        // child 1 is the rename button and child 0 opens the channel and reset dialogs used in
        // GatewayTest.
        ViewGroup menu = (ViewGroup) ((ViewGroup) ((ListView) gates.findViewById(R.id.listView)).getChildAt(0)).getChildAt(1);
        rename(menu.getChildAt(1), "Porch");
        until(() -> Screens.texts(gates).contains("Porch"));
        assertEquals("Porch", CloudService.family(id).getJSONArray("gateway").getJSONObject(0).getString("name"));

        Activity fam = FamilyTest.familyScreen(home);
        assertTrue(Screens.texts(fam), Screens.texts(fam).contains("Porch"));
        fam.findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        // The gateway entry shows again once the unbind completes, so this wait orders the cloud
        // check after the delete.
        until(() -> fam.findViewById(R.id.menu_gate).getVisibility() == View.VISIBLE);
        assertEquals(0, CloudService.family(id).getJSONArray("gateway").length());
    }

    @Test
    public void putADeviceInARoomFromHomeAndAnAddedOneFromItsResult() throws Exception {
        // With a single room, "Study" is index 0 both in the room dialog and in the cloud's room
        // array.
        String id = signedInWithGateway("13400000005", "ab12cd34ef04", "Study");
        // Queues a device that joins when the add flow below opens the gateway for joining.
        GatewayTest.gw.nearby.add("700A");
        Activity home = FamilyTest.signIn("13400000005");
        until(() -> Screens.texts(home).contains("Desk Plug"));
        row(home, "Desk Plug").findViewById(R.id.txt_room).performClick();
        ListView rooms = dialog().findViewById(R.id.list);
        rooms.performItemClick(rooms.getChildAt(0), 0, 0);
        String plug = id("Desk Plug");
        // The cloud's room entry holding the plug's id proves the move was saved, not just shown.
        AccountTest.until(() -> CloudService.family(id).getJSONArray("room").getJSONObject(0).toString().contains(plug));
        until(() -> GatewayTest.text(row(home, "Desk Plug"), "Study") != null);

        Activity select = menu(home, R.string.add_device);
        GridView grid = select.findViewById(R.id.grid_device);
        // The grid's item 7 is the wall plug, as the comment on this line says.
        grid.performItemClick(grid.getChildAt(7), 7, 7); // the wall plug
        Activity add = Screens.next();
        until(add::isFinishing);
        Activity result = Screens.next();
        assertEquals(AddResultActivity.class, result.getClass());
        ListView list = result.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        result.findViewById(R.id.btn_confirm).performClick();
        // The gateway's seven default devices take indices 0 to 6 (GatewayTest asserts seven), so
        // the device that joined sits at index 7.
        String added = GatewayTest.gw.devices.get(7).getString("device_id");
        AccountTest.until(() -> CloudService.family(id).getJSONArray("room").getJSONObject(0).toString().contains(added));
    }

    @Test
    public void aGatewayWithoutBackupOffersTheCloudsBackup() throws Exception {
        signedInWithGateway("13400000007", "ab12cd34ef05");
        // An empty gateway backup combined with a cloud backup under the same MAC is the case that
        // makes home offer a restore.
        GatewayTest.gw.backup = ""; // it was reset; the cloud keeps its last backup
        CloudService.backup("ab12cd34ef05", "PDM".getBytes());
        Activity home = FamilyTest.signIn("13400000007");
        // The hint is formatted with the gateway's name and its MAC in upper case, as the cloud
        // holds it.
        String hint = String.format(home.getString(R.string.backup_hint), "Hall", "AB12CD34EF05");
        until(() -> dialogShows(hint));
    }

    @Test
    public void aNewerPlugInFromTheCloudIsOfferedOnARefresh() throws Exception {
        signedInWithGateway("13400000008", "ab12cd34ef06");
        // The gateway reports version 1.0.0 of "voice" while the cloud offers 1.1.0, so a newer
        // plug-in exists.
        GatewayTest.gw.plugins.put("voice", "1.0.0");
        CloudService.addPlug("voice", "1.1.0", "ipk".getBytes(), 0);
        FamilyTest.signIn("13400000008");
        // The app is restarted by hand (new process, then onCreate and the launch in home) so that
        // startup runs again with this account and gateway in place.
        Screens.newProcess(); // the app started again: the launcher starts the service that fetches the plug-in list
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        Activity home = home();
        AppTest.runService();
        // the pull asks the gateway for its plug-ins once the app is connected and holds the cloud's list and its admin role
        GateContainer gates = GateContainer.getInstance(home);
        // The pull only offers plug-ins after the cloud's list, the admin role and the MQTT link
        // are all in place; refresh's index 0 is the flag signedIn also waits on when the phone is
        // off the gateway's Wi-Fi.
        until(() -> gates.getPlugs() != null && gates.getIsAdmin() && CnetMqtt.getInstance(home).refresh(new ArrayList<>())[0]);
        pull(home);
        until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> GatewayTest.text(d.getWindow().getDecorView(), "voice") != null));
    }

    @Test
    public void pullToRefreshBringsTheFamilysNewGateway() throws Exception {
        String id = FamilyTest.family("13400000006", "Eve", "Eve Home");
        Activity home = FamilyTest.signIn("13400000006");
        // The gateway starts and joins the family only after sign-in, so the home screen loaded at
        // sign-in does not know it; only the pull can bring its devices in.
        GatewayTest.gw = Gateway.start("ab12cd34ef07");
        CloudService.addGateway(id, "Hall", "ab12cd34ef07");
        pull(home);
        until(() -> Screens.texts(home).contains("Desk Plug"));
    }
}
