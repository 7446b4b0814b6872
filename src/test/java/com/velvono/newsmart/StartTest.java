package com.velvono.newsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.velvono.newsmart.activity.LoginActivity;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.utils.SmartDB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String FAMILY = "{\"name\":\"Lake House\",\"room\":[],\"gateway\":[{\"name\":\"Hall\",\"mac\":\"A1B2C3D4E5F6\"}],\"camera\":[]}";

    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        Screens.newProcess();
    }

    @Test
    public void freshInstallOpensLogin() {
        Screens.grant(true);
        Screens.launch();
        Screens.idle(500);
        // next() only sees screens started during the 500 ms of simulated time run just before it.
        Activity next = Screens.next();
        assertEquals(LoginActivity.class, next.getClass());
    }

    @Test
    public void savedAccountOpensHomeWithWhatWasKept() throws Exception {
        Application app = Screens.grant(true);
        // What an earlier sign-in left behind: the user, the family and the gateway's device list.
        Screens.savedSignIn(app, new JSONObject(FAMILY));
        // The gateway's MAC is stored here in lower case, while FAMILY gives it as A1B2C3D4E5F6.
        SmartDB.getInstance(app).insertDev("a1b2c3d4e5f6", "{\"device_list\":[{\"device_id\":\"00158d0001\","
                + "\"device_name\":\"Desk Plug\",\"device_type\":\"7002\",\"endpoints\":[{\"endpoint\":1,\"state\":1}]}]}");
        // Dropping the singletons that savedSignIn filled and rerunning the application's onCreate
        // means the user, family and device can reach the home screen only through what was
        // stored.
        Screens.newProcess();
        app.onCreate();

        Screens.launch();
        Screens.idle(500);
        Activity home = Screens.next();
        // Gives the home screen simulated time to fill its views before its texts are read.
        Screens.idle(1000);
        assertEquals(MainActivity.class, home.getClass());
        String shown = Screens.texts(home);
        assertTrue(shown, shown.contains("Lake House"));
        assertTrue(shown, shown.contains("Desk Plug"));
    }

    @Test
    public void withoutOverlayPermissionItAsksThenStops() {
        Screens.grant(false);
        Activity welcome = Screens.launch();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.cancel();
        Screens.idle(100);
        assertEquals(welcome.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        // Null means no screen of this app was started after the cancel.
        assertEquals(null, Screens.next());
    }
}
