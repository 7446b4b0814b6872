/*
 * Signs a user in with one camera, opens its live view and checks the player's controls against
 * the fields of the registered Cameras object. The static helpers are shared by CameraAddTest and
 * CameraStoreTest, so changing their behaviour affects all three classes. camera() must register
 * the device before signedIn starts the app, because the app looks the camera up at start. home()
 * and player() are the two ways into the live view. waitFor polls while letting queued work run,
 * and find, row and hint locate views by their text. The touch helpers build raw MotionEvents for
 * presses, flings and two-finger pinches.
 */
package com.velvono.newsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.macrovideo.sdk.media.NVMediaPlayer;
import com.velvono.newsmart.activity.ConfigCameraActivity;
import com.velvono.newsmart.activity.NVPlayerPlayActivity;
import com.velvono.newsmart.data.GateContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraLiveTest {
    /**
     * DEV is the device id for the family's camera and is used both as cam_id and inside the saved
     * camera parameters. PWD is the password the family keeps for that camera.
     */
    static final int DEV = 1001;
    static final String PWD = "20240601";

    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        Cameras.all.clear();
        Screens.newProcess();
    }

    /** The camera on the home Wi-Fi with the password the family keeps. */
    static Cameras camera() {
        // The camera has already joined the home Wi-Fi with user "smart" and password PWD. That is
        // the same login signedIn stores, so logging in succeeds unless a test changes one side.
        return Cameras.add(DEV, "smart", PWD, "Home", "wifi-pass", true);
    }

    /** A signed-in user whose current family holds camera DEV as "Porch" (keeping password pwd); the app started anew. */
    static Application signedIn(String pwd) throws Exception {
        Application app = Screens.grant(true);
        // The snapshot, recording and alarm-picture tests read files back from external storage,
        // so the storage is marked as mounted here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject arg = new JSONObject().put("id", 0).put("dev_id", DEV).put("name", "IPC" + DEV).put("ip", "127.0.0.1")
                .put("port", 5050).put("user", "smart").put("password", pwd).put("mac", "00:1A:2B:00:03:E9")
                .put("domain", "").put("type", 0);
        JSONObject family = new JSONObject("{\"name\":\"Lake House\",\"room\":[],\"gateway\":[]}");
        // The camera parameters are saved as a JSON string in "arg" and not as a nested object.
        // CameraAddTest reads the password back in the same form.
        family.put("camera", new JSONArray().put(new JSONObject().put("cam_id", "" + DEV).put("cam_name", "Porch")
                .put("arg", arg.toString())));
        Screens.savedSignIn(app, family);
        Screens.newProcess();
        app.onCreate();
        return app;
    }

    static Activity home() {
        Screens.launch();
        // The first idle lets the launch screen move on to home. The longer idle after that gives
        // the home list time to load the family's devices.
        Screens.idle(500);
        Activity home = Screens.next();
        Screens.idle(1000);
        return home;
    }

    /** The first non-null value within 5 s, letting the main thread and background threads run. */
    static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T t = what.get();
            // Boolean.FALSE counts as not ready, the same as null, so boolean conditions work
            // directly. After 100 rounds, each a 50 ms sleep plus 50 ms of idling, it returns
            // null, and assertEquals(true, ...) then fails.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
            Screens.idle(50);
        }
        return null;
    }

    /** The view under root showing text. */
    static View find(View root, String text) {
        // The search goes depth first and returns the first TextView whose text matches in full.
        // contentEquals compares by characters, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The message of the dialog shown last. */
    static String hint() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(R.id.msg);
        // An empty string, not null, comes back when there is no dialog, when the dialog has no
        // msg view, or when it has been dismissed. Callers can therefore call contains or equals
        // without a null check.
        return msg == null || !d.isShowing() ? "" : msg.getText().toString();
    }

    /** The camera's row on the home list. */
    static View row(Activity home) {
        // The grandparent of the "Porch" label is the whole list item, which holds the click
        // target and the row's inner views such as lyt_msg and point.
        return (View) find(home.findViewById(R.id.list_dev), "Porch").getParent().getParent();
    }

    /** The player as the home list opens it once the login to camera DEV succeeds (as in openCameraFromHomeList). */
    static Activity player() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInfo dev = GateContainer.getInstance(app).getCamera("" + DEV).getDev();
        // The extras match what the home list passes, and the device parameters come from the
        // stored DeviceInfo. The player therefore starts in the same state without going through
        // the list.
        Intent i = new Intent(app, NVPlayerPlayActivity.class).putExtra("name", "Porch").putExtra("camera", dev)
                .putExtra("device_param", LoginHelperEX.getDeviceParamEX(dev, 0));
        Activity a = Robolectric.buildActivity(NVPlayerPlayActivity.class, i).setup().get();
        Screens.idle(100);
        return a;
    }

    static NVMediaPlayer video(Activity player) {
        // The video view is the first child that the player adds to playContainer1.
        return (NVMediaPlayer) ((ViewGroup) player.findViewById(R.id.playContainer1)).getChildAt(0);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant, so every event stands alone. A
        // DOWN followed later by an UP counts as a press held for the real time in between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger from (x0,y0) to (x1,y1) in 60 ms. */
    static void fling(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // There are six steps 10 ms apart, each moving one sixth of the way, and the sixth step is
        // the UP. For example, from x 150 to x 50 the moves land near 133, 117, 100, 83 and 67,
        // and the UP lands at 50.
        for (int k = 1; k <= 6; k++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, k == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * k / 6, y0 + (y1 - y0) * k / 6, 0));
    }

    /** Two fingers spread apart from span 180 px to 300 px. */
    static void spread(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int k = 0; k <= 8; k++) {
            for (int f = 0; f < 2; f++) {
                pp[f] = new MotionEvent.PointerProperties();
                pp[f].id = f;
                pp[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                pc[f] = new MotionEvent.PointerCoords();
                // Finger 0 sits left of x 160 and finger 1 sits right of it, each 90 + 15·min(k,7)
                // px away. The span is therefore 180 at k 0 and grows by 30 px per event to 390 at
                // k 7. At k 8 it stays there while the second finger lifts.
                pc[f].x = 160 + (f == 0 ? -1 : 1) * (90 + 15 * Math.min(k, 7));
                pc[f].y = 100;
            }
            // The pointer index 1 is shifted into the action's index bits (shift 8). That marks
            // the second finger going down at k 1 and lifting at k 8. Only one pointer is reported
            // for the first DOWN.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                    : k == 8 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, and the source is the touchscreen, so the view's gesture
            // detectors treat them as real finger input.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, action, k == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openCameraFromHomeList() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity home = home();
        row(home).performClick();
        // Logging in to the camera runs off the main thread, so the player is polled for until it
        // starts.
        Activity player = waitFor(Screens::next);
        assertEquals(NVPlayerPlayActivity.class, player.getClass());
        Screens.show(player, "camera-live");
        // A hidden spinner, a frame the video view can capture, and listening on by default show
        // together that the stream is running.
        assertEquals(View.GONE, player.findViewById(R.id.spinner_0).getVisibility());
        assertTrue(video(player).Screenshot() != null);
        assertTrue(cam.listening);
    }

    @Test
    public void openingSaysWhyTheCameraCannotBeReached() throws Exception {
        Cameras cam = camera();
        Activity home;
        signedIn("wrong");
        home = home();
        row(home).performClick();
        // A wrong saved password is expected to fail with code -258, wrapped first in the
        // data-error text and then in the connecting-fail text.
        String dataError = String.format(home.getString(R.string.camera_data_error), -258);
        assertEquals(String.format(home.getString(R.string.connecting_fail), dataError),
                waitFor(() -> hint().contains(dataError) ? hint() : null));
        ShadowDialog.getLatestDialog().cancel();
        // A camera that has dropped off the network must give the network-error text instead, and
        // no player screen may open.
        cam.joined = false;
        row(home).performClick();
        String netError = home.getString(R.string.camera_net_error);
        assertEquals(true, waitFor(() -> hint().contains(netError)));
        assertEquals(null, Screens.next());
    }

    @Test
    public void qualityAndSoundKeptForNextTime() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        TextView quality = player.findViewById(R.id.txt_definition);
        player.findViewById(R.id.btnHD).performClick();
        // The HD button switches to stream 1, and tapping the quality label switches back to
        // stream 0. The label shows the matching name each time.
        assertEquals(1, video(player).stream);
        assertEquals(player.getString(R.string.btnHD), quality.getText().toString());
        quality.performClick();
        assertEquals(0, video(player).stream);
        assertEquals(player.getString(R.string.standardDefinition), quality.getText().toString());

        player.findViewById(R.id.btn_Listen).performClick();
        // Sound stays off after the player is closed and opened again, so the choice is kept
        // between sessions. Closing goes through a confirm dialog, and btn_yes answers it.
        assertFalse(cam.listening);
        player.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(player.isFinishing());
        player = player();
        assertFalse(cam.listening);
        player.findViewById(R.id.btn_Listen).performClick();
        assertTrue(cam.listening);
    }

    @Test
    public void talkMirrorSnapshotAndRecording() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        View mic = player.findViewById(R.id.buttonMic);
        // The microphone is push-to-talk: pressing starts talking and shows the talkback panel,
        // and releasing stops it.
        touch(mic, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(cam.talking);
        assertEquals(View.VISIBLE, player.findViewById(R.id.llPlayTalkback).getVisibility());
        touch(mic, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(cam.talking);

        player.findViewById(R.id.layoutReverse).performClick();
        assertTrue(cam.mirror);

        File dir = new File(Environment.getExternalStorageDirectory(), "newSmart");
        player.findViewById(R.id.layout_ScreenShot).performClick();
        assertEquals(player.getString(R.string.screenshot_success), toast());
        // Snapshot files end in the camera's name in brackets. Decoding the bytes to a bitmap with
        // a positive width shows that a real JPEG was written.
        File[] shots = dir.listFiles((d, n) -> n.endsWith("(Porch).jpg"));
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);

        TextView label = player.findViewById(R.id.buttonImageGQLTxt);
        // The first tap starts recording and swaps the label. The second tap stops it, which is
        // expected to leave exactly one non-empty mp4.
        player.findViewById(R.id.buttonImageGQL).performClick();
        assertEquals(player.getString(R.string.str_recording_2), label.getText().toString());
        player.findViewById(R.id.buttonImageGQL).performClick();
        assertEquals(player.getString(R.string.str_record_ok), toast());
        assertEquals(player.getString(R.string.str_recording), label.getText().toString());
        File[] clips = dir.listFiles((d, n) -> n.endsWith("(Porch).mp4"));
        assertEquals(1, clips.length);
        assertTrue(clips[0].length() > 0);
    }

    @Test
    public void ptzByButtonsAndFlingAndPinchZoom() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        player.findViewById(R.id.layout_Cloud_Terrace).performClick();
        PopupWindow ptz = popup();
        View left = ptz.getContentView().findViewById(R.id.btnPTZLeft);
        touch(left, MotionEvent.ACTION_DOWN, 10, 10);
        // The button is held for half a second so the camera turns. The extra 250 ms after release
        // lets the stop command arrive before pan is read.
        Thread.sleep(500);
        touch(left, MotionEvent.ACTION_UP, 10, 10);
        Thread.sleep(250);
        assertTrue("held left turns the camera (buttons are swapped against flings)", cam.pan > 0);
        ptz.dismiss();

        View video = player.findViewById(R.id.playContainer);
        int pan = cam.pan, unit = player.getResources().getDisplayMetrics().widthPixels / 3;
        // The fling covers 2.5 thirds of the screen width and is expected to move pan by 3 steps.
        // The step count follows the fling length and not a fixed amount per gesture.
        fling(video, 150, 100, 150 - unit * 2.5f, 100);
        assertEquals(pan - 3, cam.pan);
        fling(video, 150, 400, 150, 400 - unit * 2.5f);
        assertEquals("an upward fling's step follows its length", 3, cam.tilt);

        spread(video);
        // Spreading two fingers is expected to leave zoomX below 1 on the video view.
        assertTrue(video(player).zoomX < 1);
    }

    @Test
    public void presetsStoredAndRecalled() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        player.findViewById(R.id.layoutPresetConfig).performClick();
        PopupWindow presets = popup();
        ListView list = presets.getContentView().findViewById(R.id.lvPreset);
        assertEquals(cam.ptzxCount, list.getCount());
        // Pressing set on the first preset row stores the camera's current position, and the
        // presetOK toast is polled for because saving is asynchronous.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnPTZXSet).performClick();
        String ok = player.getString(R.string.presetOK);
        assertEquals(true, waitFor(() -> ok.equals(toast())));
        presets.dismiss();

        // The fling moves pan away from its stored value. Tapping the first preset's image then
        // has to recall it, bringing pan back to 0 and closing the popup.
        fling(player.findViewById(R.id.playContainer), 150, 100, 20, 100);
        assertTrue(cam.pan != 0);
        player.findViewById(R.id.layoutPresetConfig).performClick();
        presets = popup();
        list = presets.getContentView().findViewById(R.id.lvPreset);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, first.findViewById(R.id.tvPresetText).getVisibility());
        first.findViewById(R.id.ivPresetImage).performClick();
        assertEquals(0, cam.pan);
        assertFalse(presets.isShowing());
    }

    @Test
    public void camerasWithoutAFeatureSaySo() throws Exception {
        Cameras cam = camera();
        // Type 1 with no PTZ, no speaker and no presets is expected to make each control show a
        // toast instead of acting. Flings must then leave tilt at 0.
        cam.camType = 1;
        cam.ptz = cam.speak = false;
        cam.ptzxCount = 0;
        signedIn(PWD);
        Activity player = player();
        player.findViewById(R.id.buttonImageGQL).performClick();
        assertEquals(player.getString(R.string.not_support_record), toast());
        touch(player.findViewById(R.id.buttonMic), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(player.getString(R.string.str_do_not_support_mic), toast());
        player.findViewById(R.id.layoutPresetConfig).performClick();
        assertEquals(player.getString(R.string.str_preset_position), toast());
        player.findViewById(R.id.layout_Cloud_Terrace).performClick();
        View up = popup().getContentView().findViewById(R.id.btnPTZUP);
        touch(up, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(player.getString(R.string.deviceTurn), toast());
        // The PTZ buttons are turned off after the first refused press, so repeated presses do
        // nothing.
        assertFalse(up.isEnabled());
        fling(player.findViewById(R.id.playContainer), 150, 400, 150, 100);
        assertEquals(0, cam.tilt);
    }

    @Test
    public void lanScanOffersOnlyCamerasNotInTheFamily() throws Exception {
        camera();
        Application app = signedIn(PWD);
        // The configuration screen needs a connected Wi-Fi network before it starts searching.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity config = Robolectric.buildActivity(ConfigCameraActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.ssidEdit)).setText("Home");
        ((EditText) config.findViewById(R.id.pwdEdit)).setText("wifi-pass");
        config.findViewById(R.id.start).performClick();
        Thread.sleep(500);
        Screens.idle(100);
        // The camera that is already in the family is on the LAN, but it must not be offered. Only
        // the camera registered next should show up.
        assertFalse("only the family's own camera is on the LAN", config.findViewById(R.id.lyt_camera).isShown());
        // It is registered already joined, so it appears on the LAN straight away without any
        // Wi-Fi setup step.
        Cameras.add(1002, "admin", "", "Home", "wifi-pass", true); // a new camera comes up on the LAN
        TextView name = config.findViewById(R.id.dev_name);
        assertEquals(config.getString(R.string.camera) + 1002,
                waitFor(() -> config.findViewById(R.id.lyt_camera).isShown() ? name.getText().toString() : null));
    }
}
