/*
 * Drives the camera's storage and alarm screens through the live player's menu and the home list
 * row, and also the service that checks for the companion plug-in. Most tests register the camera,
 * sign in, and open a screen with menu (position 1 for record files, 2 for record settings) or
 * with the row's message button. The alarm tests add entries to AlarmServer, which hosts() starts
 * once and points Functions.hostOverride at. endProcess resets the caches and singletons that
 * would otherwise outlive one test's app. The plug-in tests install V380Plugin packages and start
 * SmartService directly, then check the installer and uninstall intents it asks for.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.CameraLiveTest.DEV;
import static com.velvono.newsmart.CameraLiveTest.PWD;
import static com.velvono.newsmart.CameraLiveTest.camera;
import static com.velvono.newsmart.CameraLiveTest.hint;
import static com.velvono.newsmart.CameraLiveTest.home;
import static com.velvono.newsmart.CameraLiveTest.player;
import static com.velvono.newsmart.CameraLiveTest.row;
import static com.velvono.newsmart.CameraLiveTest.signedIn;
import static com.velvono.newsmart.CameraLiveTest.toast;
import static com.velvono.newsmart.CameraLiveTest.touch;
import static com.velvono.newsmart.CameraLiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.macrovideo.sdk.Cameras;
import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.tools.Functions;
import com.velvono.newsmart.activity.AlarmImgActivity;
import com.velvono.newsmart.activity.AlarmMsgActivity;
import com.velvono.newsmart.activity.PlugActivity;
import com.velvono.newsmart.activity.RecordFileActivity;
import com.velvono.newsmart.activity.RecordPlayActivity;
import com.velvono.newsmart.activity.RecordSetActivity;
import com.velvono.newsmart.data.AlarmInfo;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.ImgCache;
import com.velvono.newsmart.utils.LoadAlarmImg;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import host.AlarmServer;
import host.V380Plugin;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

/** Records on the camera's SD card, its record settings, its alarms, and the camera plug-in app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraStoreTest {
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
        // Alarm lists and pictures are fetched from the address AlarmServer.start returns, so
        // every test in the class talks to that server.
        Functions.hostOverride = AlarmServer.start();
    }

    @After
    public void endProcess() throws Exception {
        Cameras.all.clear();
        AlarmServer.clear();
        // ImgCache and the LoadAlarmImg singleton survive a new process inside the same JVM.
        // Without a reset, pictures or loaders from one test would satisfy the next test's waits.
        ImgCache.getInstance().evictAll();
        Field f = LoadAlarmImg.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The FileProvider cache is cleared by reflection so each test's install URI is resolved
        // against its own storage root.
        f = FileProvider.class.getDeclaredField("sCache"); // holds the first test's storage root
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        Screens.newProcess();
    }

    /** Picks item pos of the player's top-right menu; returns the screen it opens. */
    static Activity menu(Activity player, int pos) {
        // addBtn opens the context-menu fragment. Its root view's children are the menu items in
        // order, so pos picks an item by index.
        player.findViewById(R.id.addBtn).performClick();
        Screens.idle(100);
        DialogFragment menu = (DialogFragment) ((FragmentActivity) player).getSupportFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.TAG);
        ((ViewGroup) menu.getView()).getChildAt(pos).performClick();
        Screens.idle(100);
        return Screens.next();
    }

    static RecordFileInfo record(String name, Calendar day, int hour) {
        // Calendar.MONTH counts from 0, so 1 is added to give the 1-based month that
        // RecordFileInfo takes. Minutes and seconds are always 0.
        return new RecordFileInfo(name, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE),
                hour, 0, 0, 10, 3 << 20);
    }

    static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            sb.append(((RecordFileInfo) list.getAdapter().getItem(i)).getStrFileName()).append(' ');
        // The names are joined with single spaces, and trim removes the trailing one, so two files
        // read "a b".
        return sb.toString().trim();
    }

    /** A finger dragging the alarm list from y0 to y1. */
    static void pull(View v, float y0, float y1) {
        // Dragging up (y1 < y0) loads older pages. Dragging down refreshes the list from the
        // newest alarm.
        touch(v, MotionEvent.ACTION_DOWN, 100, y0);
        touch(v, MotionEvent.ACTION_MOVE, 100, y1);
        touch(v, MotionEvent.ACTION_UP, 100, y1);
    }

    static byte[] jpeg(int color) {
        // A solid 64×48 bitmap compressed at quality 90 gives a small, valid JPEG for the alarm
        // server to send.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void recordSearchByDayAndPlayback() throws Exception {
        Cameras cam = camera();
        Calendar day = Calendar.getInstance();
        // Two records fall on today, one on yesterday, and one on a fixed day, so moving by day
        // and picking a date should each give a different list.
        cam.records.add(record("today-09.mp4", day, 9));
        cam.records.add(record("today-18.mp4", day, 18));
        day.add(Calendar.DATE, -1);
        cam.records.add(record("yesterday-22.mp4", day, 22));
        cam.records.add(new RecordFileInfo("may20-07.mp4", 2024, 5, 20, 7, 15, 0, 10, 1500));
        signedIn(PWD);
        Activity files = menu(player(), 1);
        assertEquals(RecordFileActivity.class, files.getClass());
        ListView list = files.findViewById(R.id.listView);
        // The list starts on today's date and shows both of today's files in order.
        assertEquals("today-09.mp4 today-18.mp4", waitFor(() -> list.getCount() == 2 ? names(list) : null));
        files.findViewById(R.id.txt_prev).performClick();
        assertEquals("yesterday-22.mp4", waitFor(() -> list.getCount() == 1 ? names(list) : null));
        files.findViewById(R.id.txt_next).performClick();
        assertEquals(true, waitFor(() -> list.getCount() == 2));

        files.findViewById(R.id.txt_date).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.year)).setSelection(2024 - 1970);
        ((WheelView) date.findViewById(R.id.month)).setSelection(5 - 1);
        ((WheelView) date.findViewById(R.id.day)).setSelection(20 - 1);
        date.findViewById(R.id.btn_confirm).performClick();
        assertEquals("may20-07.mp4", waitFor(() -> list.getCount() == 1 ? names(list) : null));
        assertEquals("2024-05-20", ((TextView) files.findViewById(R.id.txt_date)).getText().toString());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt)).getText().toString()
                .contains("07:15:00"));

        list.getAdapter().getView(0, null, list).performClick();
        Activity play = Screens.next();
        assertEquals(RecordPlayActivity.class, play.getClass());
        SeekBar bar = play.findViewById(R.id.sb_progress);
        Screens.idle(3000);
        assertEquals(30, bar.getProgress());
        // The tap lands 80% of the way along the track, measured between the left and right
        // padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        Screens.idle(1000);
        // After the seek, the bar is expected at 90 and the time shown at 00:09. One more second
        // of playback ends the file, shows play_done with the file name, and closes the screen.
        assertEquals(90, bar.getProgress());
        assertEquals("00:09", ((TextView) play.findViewById(R.id.tv_current)).getText().toString());
        Screens.idle(1000);
        assertEquals(String.format(play.getString(R.string.play_done), "may20-07.mp4"), toast());
        assertTrue(play.isFinishing());
    }

    @Test
    public void recordSearchEmptyDayWrongPasswordAndNetworkError() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        // The password is changed on the camera only after the player has logged in, so only the
        // record search fails.
        cam.pwd = "changed-elsewhere";
        Activity files = menu(player, 1);
        TextView error = files.findViewById(R.id.txt_error);
        String wrong = String.format(files.getString(R.string.record_get_file_fail), -258);
        assertEquals(wrong, waitFor(() -> error.isShown() ? error.getText().toString() : null));
        cam.pwd = PWD;
        // Each failure is expected to show its own code in the same message: -258 for the wrong
        // password and -257 for the camera being offline.
        cam.joined = false;
        files.findViewById(R.id.btn_retry).performClick();
        String offline = String.format(files.getString(R.string.record_get_file_fail), -257);
        assertEquals(offline, waitFor(() -> error.isShown() ? error.getText().toString() : null));
        cam.joined = true;
        files.findViewById(R.id.btn_retry).performClick();
        // Once the camera can be reached again and has no records, the empty layout replaces the
        // error.
        assertEquals(true, waitFor(() -> files.findViewById(R.id.lyt_empty).isShown()));
        assertFalse(error.isShown());
    }

    @Test
    public void recordSettingsAutoAlarmOff() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        Activity set = menu(player, 2);
        assertEquals(RecordSetActivity.class, set.getClass());
        assertEquals(true, waitFor(() -> set.findViewById(R.id.lyt_record).isShown()));
        // The sizes shown come from the camera's disk figures and are formatted to two decimals
        // with a "G" suffix.
        assertEquals("29.72G", ((TextView) set.findViewById(R.id.txt_size)).getText().toString());
        assertEquals("12.00G", ((TextView) set.findViewById(R.id.txt_useful)).getText().toString());
        assertTrue(((RadioButton) set.findViewById(R.id.rb_auto)).isChecked());
        // Choosing alarm recording must set alarmRecord and clear autoRecord on the camera, and
        // only Save sends the change.
        set.findViewById(R.id.rb_alarm).performClick();
        set.findViewById(R.id.btn_save).performClick();
        assertEquals(true, waitFor(set::isFinishing));
        assertEquals(set.getString(R.string.save_suc), toast());
        assertTrue(cam.alarmRecord && !cam.autoRecord);

        Activity again = menu(player, 2);
        assertEquals(true, waitFor(() -> ((RadioButton) again.findViewById(R.id.rb_alarm)).isChecked()));
        // Reopening the settings shows the stored mode, and stop then clears both flags.
        again.findViewById(R.id.rb_stop).performClick();
        again.findViewById(R.id.btn_save).performClick();
        assertEquals(true, waitFor(again::isFinishing));
        assertFalse(cam.alarmRecord || cam.autoRecord);
    }

    @Test
    public void formatSdCard() throws Exception {
        Cameras cam = camera();
        cam.records.add(record("today-09.mp4", Calendar.getInstance(), 9));
        signedIn(PWD);
        Activity set = menu(player(), 2);
        assertEquals(true, waitFor(() -> set.findViewById(R.id.lyt_record).isShown()));
        set.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        String done = set.getString(R.string.format_setting_success);
        assertEquals(done, waitFor(() -> hint().equals(done) ? done : null));
        // Formatting wipes the camera's records and frees the whole disk, so diskFree equals
        // diskSize.
        assertTrue(cam.records.isEmpty());
        assertEquals(cam.diskSize, cam.diskFree);
    }

    @Test
    public void sdCardMissingBadOrFailingToFormat() throws Exception {
        Cameras cam = camera();
        // Each recordStat value maps to its own status text, and the record layout stays hidden
        // while there is no usable card.
        cam.recordStat = -11;
        signedIn(PWD);
        Activity player = player();
        Activity set = menu(player, 2);
        TextView stat = set.findViewById(R.id.txt_sdcard_stat);
        assertEquals(set.getString(R.string.record_no_sdcard), waitFor(() -> stat.isShown() ? stat.getText().toString() : null));
        assertFalse(set.findViewById(R.id.lyt_record).isShown());
        set.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // A format with no card is expected to report format_return_fail with "(code=0)" in place
        // of the detail.
        String noCard = String.format(set.getString(R.string.format_return_fail), "(code=0)");
        assertEquals(noCard, waitFor(() -> hint().equals(noCard) ? noCard : null));
        ShadowDialog.getLatestDialog().cancel();
        set.findViewById(R.id.btn_know).performClick();

        cam.recordStat = -12;
        Activity bad = menu(player, 2);
        TextView badStat = bad.findViewById(R.id.txt_sdcard_stat);
        assertEquals(bad.getString(R.string.record_sdcard_error),
                waitFor(() -> badStat.isShown() ? badStat.getText().toString() : null));
        // The camera goes offline before the format, so the network-error text is expected inside
        // format_setting_fail.
        cam.joined = false;
        bad.findViewById(R.id.btn_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        String failed = String.format(bad.getString(R.string.format_setting_fail), bad.getString(R.string.camera_net_error));
        assertEquals(failed, waitFor(() -> hint().equals(failed) ? failed : null));
        // recordStat stays -12, so the failed format left the camera's card state as it was.
        assertEquals(-12, cam.recordStat);
    }

    @Test
    public void armAndDisarmFromLiveView() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        Activity player = player();
        View alarm = player.findViewById(R.id.lyt_alarm);
        assertEquals(true, waitFor(alarm::isShown));
        // The alarm toggle appears only once the player has read the camera's state. Each tap
        // flips cam.alarm and waits for the matching toast.
        alarm.performClick();
        String armed = player.getString(R.string.defence_suc);
        assertEquals(true, waitFor(() -> armed.equals(toast())));
        assertTrue(cam.alarm);
        // While the camera is armed, the icon is selected and the label offers disarming.
        assertTrue(player.findViewById(R.id.img_alarm).isSelected());
        assertEquals(player.getString(R.string.undefence), ((TextView) player.findViewById(R.id.txt_alarm)).getText());
        alarm.performClick();
        String disarmed = player.getString(R.string.undefence_suc);
        assertEquals(true, waitFor(() -> disarmed.equals(toast())));
        assertFalse(cam.alarm);
    }

    @Test
    public void alarmListRefreshOlderPagesAndPictures() throws Exception {
        camera();
        long now = System.currentTimeMillis();
        // Ids 1 to 7 are spaced one minute apart, each at now − (8 − id) minutes, so id 7 is the
        // newest at one minute ago. Even ids use type 20 and odd ids type 2, and each id gets its
        // own opaque colour.
        for (int id = 1; id <= 7; id++)
            AlarmServer.add(DEV, id, now - (8 - id) * 60_000L, id % 2 == 0 ? 20 : 2, jpeg(0xff000000 | id * 0x203040));
        signedIn(PWD);
        row(home()).findViewById(R.id.lyt_msg).performClick();
        Activity msgs = Screens.next();
        assertEquals(AlarmMsgActivity.class, msgs.getClass());
        ListView list = msgs.findViewById(R.id.listView);
        String refreshed = msgs.getString(R.string.refresh_suc);
        assertEquals(true, waitFor(() -> refreshed.equals(toast())));
        // The first page holds the five newest alarms, newest first, so id 7 is at the top.
        assertEquals(5, list.getCount());
        assertEquals(7, ((AlarmInfo) list.getAdapter().getItem(0)).getId());

        View drag = msgs.findViewById(R.id.pull_to_refresh);
        // Dragging up loads the two older alarms. It also adds a closing row that marks the end of
        // the list, which brings the count to 8.
        pull(drag, 300, 150);
        String loaded = msgs.getString(R.string.load_suc);
        assertEquals(true, waitFor(() -> loaded.equals(toast())));
        assertEquals("7 alarms and the no-more row", 8, list.getCount());

        AlarmServer.add(DEV, 8, now, 2, jpeg(0xff00ff00));
        // Dragging down after id 8 is added reloads only the first page, so the count is 5 again
        // and id 8 is at the top.
        pull(drag, 50, 200);
        assertEquals(true, waitFor(() -> list.getCount() == 5));
        assertEquals(8, ((AlarmInfo) list.getAdapter().getItem(0)).getId());

        // Pictures are cached under the alarm id as a string. The row is opened only after both
        // are loaded, so the viewer has a picture to show.
        assertEquals(true, waitFor(() -> ImgCache.getInstance().get("8") != null && ImgCache.getInstance().get("7") != null));
        list.getAdapter().getView(1, null, list).performClick();
        Activity img = Screens.next();
        assertEquals(AlarmImgActivity.class, img.getClass());
        AlarmInfo seven = (AlarmInfo) list.getAdapter().getItem(1);
        assertEquals(seven.getDescription(), ((TextView) img.findViewById(R.id.titleText)).getText().toString());
        // The viewer's pages are tagged with their position, and page 1 is the picture for the row
        // that was tapped.
        SubsamplingScaleImageView page = img.findViewById(R.id.viewpager).findViewWithTag(1);
        Canvas screen = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        assertEquals(true, waitFor(() -> { // the picture loads as it is drawn
            page.draw(screen);
            return page.isImageLoaded();
        }));
        Screens.show(img, "alarm-picture");
        img.findViewById(R.id.saveBtn).performClick();
        assertEquals(img.getString(R.string.screenshot_success), toast());
        // The saved file is named from the alarm description with colons changed to hyphens,
        // followed by the camera name in brackets. Its size must match the alarm file's size.
        File saved = new File(Environment.getExternalStorageDirectory(), "newSmart/"
                + seven.getDescription().replace(":", "-") + "(Porch).jpg");
        assertEquals(seven.getFile().length(), saved.length());
    }

    @Test
    public void alarmListEmptyThenRefused() throws Exception {
        Cameras cam = camera();
        signedIn(PWD);
        row(home()).findViewById(R.id.lyt_msg).performClick();
        Activity msgs = Screens.next();
        ListView list = msgs.findViewById(R.id.listView);
        String refreshed = msgs.getString(R.string.refresh_suc);
        assertEquals(true, waitFor(() -> refreshed.equals(toast())));
        // An empty result still gives the list one row, which shows the no_alarm text.
        assertEquals(msgs.getString(R.string.no_alarm), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.txt_empty)).getText().toString());
        // With the password changed, a refresh is refused by the camera and ends with the
        // refresh_fail toast.
        cam.pwd = "changed-elsewhere";
        View drag = msgs.findViewById(R.id.pull_to_refresh);
        pull(drag, 50, 200);
        String failed = msgs.getString(R.string.refresh_fail);
        assertEquals(true, waitFor(() -> failed.equals(toast())));
    }

    @Test
    public void familyCamerasRegisteredWithPlugIn() throws Exception {
        camera();
        // The plug-in is installed before sign-in, so the app finds it when the family's cameras
        // load.
        V380Plugin plugin = V380Plugin.install(RuntimeEnvironment.getApplication(), "meiPlug", 1);
        signedIn(PWD);
        // The wait runs just past the 3 s period at which the plug-in service is bound, so the
        // camera's login has reached the plug-in.
        Screens.idle(3100);
        JSONObject registered = plugin.cameras.get(DEV);
        assertEquals("smart", registered.getString("user"));
        assertEquals(PWD, registered.getString("password"));
    }

    @Test
    public void alarmFromPlugInNotifiesAndOpensTheAlarmList() throws Exception {
        camera();
        AlarmServer.add(DEV, 1, System.currentTimeMillis() - 1000, 2, jpeg(0xff336699));
        Application app = RuntimeEnvironment.getApplication();
        V380Plugin plugin = V380Plugin.install(app, "meiPlug", 1);
        signedIn(PWD);
        Activity home = home();
        Screens.idle(3100);
        // An alarm from the plug-in is expected to post a notification with alarm_title and to
        // show the red point on the camera's row.
        assertTrue(plugin.alarm(DEV, System.currentTimeMillis()));
        Screens.idle(100);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.alarm_title), n.extras.getString(Notification.EXTRA_TITLE));
        View point = row(home).findViewById(R.id.point);
        assertEquals(true, waitFor(point::isShown));

        // Opening the notification shows a dialog that names the camera. Confirming it opens the
        // alarm list, and that clears the camera's notify flag and the point.
        n.contentIntent.send();
        Screens.idle(100);
        assertTrue(hint().contains("Porch"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Activity msgs = Screens.next();
        assertEquals(AlarmMsgActivity.class, msgs.getClass());
        String refreshed = msgs.getString(R.string.refresh_suc);
        assertEquals(true, waitFor(() -> refreshed.equals(toast())));
        assertFalse(GateContainer.getInstance(app).getCamera("" + DEV).isNotify());
        assertEquals(true, waitFor(() -> !point.isShown()));
    }

    @Test
    public void missingPlugInIsHandedToTheInstaller() throws Exception {
        Application app = Screens.grant(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.launch();
        Screens.idle(500);
        Intent start; // the start's SmartService, among the plug-in's service bound every 3 s
        // Started services are drawn in order until the one started for SmartService turns up.
        // That intent is then run in a service built directly, because the app does not run
        // started services by itself.
        do start = shadowOf(app).getNextStartedService(); while (!start.getComponent().getClassName().endsWith(".SmartService"));
        Robolectric.buildService(SmartService.class, start).create().startCommand(0, 1);
        Activity plug;
        // Screens started before the plug-in screen are skipped.
        do plug = Screens.next(); while (plug != null && !(plug instanceof PlugActivity));
        assertEquals(app.getString(R.string.plug_install_hint), ((TextView) plug.findViewById(R.id.txt_content)).getText());
        // Install is expected to ask the system installer for the bundled apk through a content
        // URI that the app's file provider serves from its cache directory.
        plug.findViewById(R.id.btn_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.velvono.newsmart.fileprovider/cache/meiPlug.apk", install.getData().toString());
        assertTrue(new File(app.getCacheDir(), "meiPlug.apk").length() > 0); // in the app's own storage, which no other app can write
        assertFalse(new File(Environment.getExternalStorageDirectory(), "meiPlug.apk").exists());
        assertTrue(plug.isFinishing());
    }

    @Test
    public void plugInCheckTellsConflictingAndOldFromCurrent() throws Exception {
        Application app = Screens.grant(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Rounds 0 to 2 install a package under another name with version code 1, then the plug-in
        // with code 0, then with code 1. The expected results are a conflict offering install, an
        // upgrade offer, and no screen at all.
        String[] names = {"someone-else", "meiPlug", "meiPlug"};
        int[] codes = {1, 0, 1};
        for (int i = 0; i < 3; i++) {
            V380Plugin.install(app, names[i], codes[i]);
            Robolectric.buildService(SmartService.class, new Intent(app, SmartService.class).putExtra("type", 0))
                    .create().startCommand(0, 1);
            Activity plug = Screens.next();
            // A current plug-in must not open the plug-in screen, and the loop stops there.
            if (i == 2) {
                assertEquals(null, plug);
                break;
            }
            // Only the package with the other name counts as a conflict, and it gets the install
            // hint. The old plug-in gets the upgrade hint.
            assertEquals(i == 0, plug.getIntent().getBooleanExtra("conflict", false));
            assertEquals(app.getString(i == 0 ? R.string.plug_install_hint : R.string.plug_upgrade_hint),
                    ((TextView) plug.findViewById(R.id.txt_content)).getText());
            plug.findViewById(R.id.btn_install).performClick();
            StringBuilder asked = new StringBuilder();
            // Every requested activity is drained, and explicit screen intents without an action
            // are skipped. Each entry is added at the front, so the request drawn last comes first
            // and must be the installer view.
            for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; )
                if (it.getAction() != null) asked.insert(0, it.getAction() + " " + it.getDataString() + "; ");
            assertTrue(asked.toString(), asked.toString().startsWith(Intent.ACTION_VIEW + " content://com.velvono.newsmart.fileprovider/"));
            // Only the conflict round also asks to uninstall the other package.
            assertEquals(i == 0, asked.toString().contains(Intent.ACTION_DELETE + " package:com.macrovideo.v380"));
        }
    }
}
