/*
 * Drives the camera add, rename and delete flows through the app's screens and checks both the
 * screens and the family record that CloudService keeps. Setup helpers come from CameraLiveTest
 * and GatewayTest, and Screens steps the started activities in order through next(). Each test
 * depends on Screens.hosts having run once for the class. Each test also depends on endProcess
 * clearing the registered cameras and starting a new process afterwards. cloudCameras reads the
 * family's "camera" array, so saved names and passwords can be compared with what the screens
 * showed.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.CameraLiveTest.home;
import static com.velvono.newsmart.CameraLiveTest.signedIn;
import static com.velvono.newsmart.CameraLiveTest.toast;
import static com.velvono.newsmart.CameraLiveTest.waitFor;
import static com.velvono.newsmart.GatewayTest.click;
import static com.velvono.newsmart.GatewayTest.dialog;
import static com.velvono.newsmart.GatewayTest.rename;
import static com.velvono.newsmart.GatewayTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.macrovideo.sdk.Cameras;
import com.velvono.newsmart.activity.AddCameraActivity;
import com.velvono.newsmart.activity.AddResultActivity;
import com.velvono.newsmart.activity.ConfigCameraActivity;
import com.velvono.newsmart.data.GateContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import host.CloudService;

@RunWith(RobolectricTestRunner.class)
public class CameraAddTest {
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        // Registered cameras would otherwise carry over into the next test, which would then find
        // an extra camera during a scan or on the home list.
        Cameras.all.clear();
        Screens.newProcess();
    }

    static JSONArray cloudCameras(Application app) throws Exception {
        // The family is looked up by the id that GateContainer currently holds, so this reads the
        // record of whichever family the signed-in user last opened.
        return CloudService.family(GateContainer.getInstance(app).getFamilyId()).getJSONArray("camera");
    }

    @Test
    public void addACameraBySmartLink() throws Exception {
        Cameras cam = Cameras.add(1002, "admin", "", "Home", "wifi-pass", false); // reset, waiting for Wi-Fi
        Application app = Screens.grant(true);
        // The family starts with an empty "camera" array, so the camera that gets added is the
        // only entry, and index 0 at the end is that camera.
        Screens.savedSignIn(app, new JSONObject("{\"name\":\"Lake House\",\"room\":[],\"gateway\":[],\"camera\":[]}"));
        Screens.newProcess();
        app.onCreate();
        // The connectivity shadow reports a connected Wi-Fi network, so the configuration screen
        // can go on to send the network name and password.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity home = home();
        home.findViewById(R.id.addBtn).performClick();
        Screens.idle(100);
        click(dialog().getWindow().getDecorView(), home.getString(R.string.add_device));
        Activity select = Screens.next();
        GridView grid = select.findViewById(R.id.grid_device);
        grid.performItemClick(grid.getChildAt(9), 9, 9); // the camera
        Activity add = Screens.next();
        assertEquals(AddCameraActivity.class, add.getClass());
        add.findViewById(R.id.btn_next).performClick();
        Activity config = Screens.next();
        assertEquals(ConfigCameraActivity.class, config.getClass());
        ((EditText) config.findViewById(R.id.ssidEdit)).setText("Home");
        ((EditText) config.findViewById(R.id.pwdEdit)).setText("wifi-pass");
        config.findViewById(R.id.start).performClick();
        // The default name the app gives a new camera is the localized "camera" string followed by
        // its device id, so 1002 gives e.g. "Camera1002".
        String name = config.getString(R.string.camera) + 1002;
        assertEquals(true, waitFor(() -> config.findViewById(R.id.lyt_camera).isShown()));
        // The camera was registered with joined false, so true here shows the configuration step
        // got it onto the Wi-Fi.
        assertTrue(cam.joined);
        config.findViewById(R.id.btn_add).performClick();
        assertEquals(true, waitFor(config::isFinishing));
        assertEquals(config.getString(R.string.search_suc), toast());
        // Adding a camera is expected to replace its factory "admin" login with user "smart" and a
        // password of exactly eight digits.
        assertTrue(cam.user.equals("smart") && cam.pwd.matches("\\d{8}"));

        Activity result = Screens.next();
        assertEquals(AddResultActivity.class, result.getClass());
        assertTrue(Screens.texts(result), Screens.texts(result).contains(name));
        // The result is fed back by hand, first from config to add and then from add to select,
        // because each screen closes only once the screen it opened reports RESULT_OK.
        shadowOf(add).receiveResult(config.getIntent(), Activity.RESULT_OK, null);
        shadowOf(select).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        assertTrue(add.isFinishing() && select.isFinishing());
        assertEquals(true, waitFor(() -> Screens.texts(home).contains(name)));
        // The password stored in the cloud sits inside the "arg" string as nested JSON, and it
        // must match the one now set on the camera.
        JSONObject saved = cloudCameras(app).getJSONObject(0);
        assertEquals(name, saved.getString("cam_name"));
        assertEquals(cam.pwd, new JSONObject(saved.getString("arg")).getString("password"));
    }

    @Test
    public void renameAndDeleteACameraInEditMode() throws Exception {
        // The user starts from a family that holds a single camera named "Porch". That is why the
        // rename target and the cloud entry at index 0 are the same camera.
        Application app = signedIn(CameraLiveTest.PWD);
        Activity home = home();
        home.findViewById(R.id.txt_edit_dev).performClick();
        Screens.idle(100);
        // Edit mode has to be on before the row's edit layout is there to click, which is why the
        // txt_edit_dev click and the idle come first.
        rename(row(home, "Porch").findViewById(R.id.lyt_edit), "Gate");
        assertEquals(true, waitFor(() -> Screens.texts(home).contains("Gate")));
        assertEquals(home.getString(R.string.rename_suc), toast());
        assertEquals("Gate", cloudCameras(app).getJSONObject(0).getString("cam_name"));

        row(home, "Gate").findViewById(R.id.delete).performClick();
        dialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(true, waitFor(() -> !Screens.texts(home).contains("Gate")));
        assertEquals(home.getString(R.string.delete_suc), toast());
        assertEquals(0, cloudCameras(app).length());
    }
}
