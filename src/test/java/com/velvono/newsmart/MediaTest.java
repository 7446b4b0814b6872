/*
 * Robolectric tests that drive the media browser (DlnaActivity) and its photo, video, music and
 * document screens through real clicks and touch events, then check what each screen shows and
 * what the Renderer TVs received. Each test first sets up the phone's files and permissions
 * through Screens, opens the browser with browser(), and waits on background work with until().
 * until() alternates real sleeps with Screens.idle, so the app's threads and the renderers keep
 * running while the main looper advances. Every TV made through tv() is kept in tvs and switched
 * off after the test. The static DlnaActivity.listDev is cleared at the same time, so no test sees
 * another test's TVs.
 */
package com.velvono.newsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.activity.DlnaActivity;
import com.velvono.newsmart.activity.DocActivity;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.activity.MusicActivity;
import com.velvono.newsmart.activity.PhotoActivity;
import com.velvono.newsmart.activity.VideoActivity;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.Util;

import host.Renderer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's media: browsing it, viewing and playing it, and casting it to TVs on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Every Renderer created by tv() in the current test; endProcess turns each one off.
     */
    private final List<Renderer> tvs = new ArrayList<>();

    /**
     * Runs once for the whole class, before any test.
     */
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        for (Renderer tv : tvs) tv.off();
        // listDev is static and outlives the activity; browser() waits until its size matches, so
        // a list left over from the last test could end that wait too early.
        DlnaActivity.listDev = null;
        Screens.newProcess();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // thumbnails are decoded from the photo's file
    public void browserFromRemoteTabAsksForStorageThenListsFourTabsPagesAndRefreshes() throws Exception {
        Application app = Screens.grant(true);
        // Storage is denied at first, so the browser has to open in its permission-request state.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sd = Screens.phone(true);
        // report-i is dated i+1 minutes in the past, so in newest-first order report-0 comes first
        // and report-49 last.
        for (int i = 0; i < 50; i++) file(sd, "Documents/report-" + i + ".pdf", -1 - i);
        UserInfo.getInstance(app).login("13800000001", "Ann", "tok", "13800000001/phone");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.lyt_remote).performClick();
        Screens.idle(500);
        home.findViewById(R.id.dlnaBtn).performClick();
        Activity dlna = Screens.next();
        assertEquals(DlnaActivity.class, dlna.getClass());
        // Without storage the title reads as a permission request and the "open" panel is visible.
        assertEquals(dlna.getString(R.string.apply_permission), text(dlna, R.id.titleText));
        assertEquals(View.VISIBLE, dlna.findViewById(R.id.lyt_open).getVisibility());

        dlna.findViewById(R.id.btn_open).performClick();
        String[] asked = shadowOf(dlna).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // The result is delivered by hand with request code 1, since granting in the shadow does
        // not call the activity back by itself.
        dlna.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Tab 0 is video; names() renders the tab's items as a bracketed list, so one video gives
        // "[film.mp4]".
        until("videos listed", () -> names(dlna, 0).equals("[film.mp4]"));
        assertEquals(View.GONE, dlna.findViewById(R.id.lyt_open).getVisibility());
        assertEquals(dlna.getString(R.string.tab_video), text(dlna, R.id.titleText));
        assertEquals(dlna.getString(R.string.refresh_suc), ShadowToast.getTextOfLatestToast());
        int[] tabs = {R.id.lyt_music, R.id.lyt_photo, R.id.lyt_doc};
        int[] titles = {R.string.tab_music, R.string.tab_photo, R.string.tab_doc};
        String[] firsts = {"song.wav", "beach.png", "manual.pdf"};
        // Tab 0 was checked above, so t runs 1..3 and indexes the arrays at t - 1.
        for (int t = 1; t <= 3; t++) {
            dlna.findViewById(tabs[t - 1]).performClick();
            String first = firsts[t - 1];
            // The lambda below needs effectively final copies of the loop values.
            int tab = t;
            until(first + " listed", () -> names(dlna, tab).startsWith("[" + first));
            assertEquals(dlna.getString(titles[t - 1]), text(dlna, R.id.titleText));
        }
        // the photo's row shows its thumbnail, decoded from the photo (96 x 64, orange in the middle)
        until("the photo's thumbnail", () -> {
            // Tab 2 is photos; its first row should be beach.png.
            ImageView ico = list(dlna, 2).getChildAt(0).findViewById(R.id.ico);
            Bitmap thumb = ((BitmapDrawable) ico.getDrawable()).getBitmap();
            // (48, 32) is the centre pixel of a 96 x 64 bitmap.
            return thumb.getWidth() == 96 && thumb.getHeight() == 64 && thumb.getPixel(48, 32) == java.awt.Color.ORANGE.getRGB();
        });
        // 51 documents, newest first: a page of 50, then the last one and the "no more" row
        ListView docs = list(dlna, 3);
        assertEquals(50, docs.getAdapter().getCount());
        // A negative dy drags upward at the bottom of the list, which asks for the next page.
        pull(docs, -300);
        // names() stops at the first null item, so the 52nd row must return null while the 51st is
        // report-49, the oldest file.
        until("second page", () -> docs.getAdapter().getCount() == 52);
        assertTrue(names(dlna, 3).endsWith("report-48.pdf, report-49.pdf]"));
        assertEquals(dlna.getString(R.string.load_suc), ShadowToast.getTextOfLatestToast());

        // notes.pdf is dated a minute in the future, so after a refresh it must come before every
        // other document.
        file(sd, "Documents/notes.pdf", 1);
        pull(docs, 300);
        until("refreshed", () -> names(dlna, 3).startsWith("[notes.pdf, manual.pdf"));
        // A refresh drops the extra page and shows only the first 50 again.
        assertEquals(50, docs.getAdapter().getCount());
    }

    @Test
    public void photoCastsFollowsASwipeAndStops() throws Exception {
        Renderer tv = tv("Living Room TV");
        Screens.grant(true);
        File sd = Screens.phone(true);
        // garden.png is an exact copy of beach.png dated a minute older, so it sorts second in the
        // photo tab.
        Files.copy(new File(sd, "DCIM/beach.png").toPath(), new File(sd, "DCIM/garden.png").toPath());
        new File(sd, "DCIM/garden.png").setLastModified(System.currentTimeMillis() - 60000);
        // Photo tab, opened once one TV has been found.
        Activity dlna = browser(2, 1);
        MediaInfo beach = item(dlna, 2, 0), garden = item(dlna, 2, 1);
        list(dlna, 2).getChildAt(0).performClick();
        Activity photo = Screens.next();
        assertEquals(PhotoActivity.class, photo.getClass());
        assertEquals("beach.png", text(photo, R.id.titleText));

        photo.findViewById(R.id.pushBtn).performClick();
        until("cast", () -> toast(photo, R.string.push_suc));
        // The TV is handed a loopback URL on the app's NanoHTTPD port, keyed by the media id.
        assertEquals("http://127.0.0.1:" + com.velvono.newsmart.utils.NanoHTTPD.PORT + "/" + beach.getmID(), tv.uri);
        // The TV actually fetched the file over HTTP, so the bytes it holds must match the file on
        // disk.
        assertArrayEquals(Files.readAllBytes(new File(beach.getmPath()).toPath()), tv.media);
        assertEquals("PLAYING", tv.state);
        // pushBtn stays selected for as long as casting is on.
        assertTrue(photo.findViewById(R.id.pushBtn).isSelected());

        swipe(photo.findViewById(R.id.viewpager));
        // Swiping to the next photo recasts it, and the new URL ends with garden's id.
        until("the TV follows the swipe", () -> tv.uri.endsWith("/" + garden.getmID()));
        assertEquals("garden.png", text(photo, R.id.titleText));

        photo.findViewById(R.id.pushBtn).performClick();
        // The stop toast is checked at once, but the TV's STOPPED state arrives asynchronously and
        // is waited for.
        assertTrue(toast(photo, R.string.stop_push));
        assertFalse(photo.findViewById(R.id.pushBtn).isSelected());
        until("the TV stops", () -> tv.state.equals("STOPPED"));
    }

    @Test
    public void videoPlaysPausesSeeksThenCastsFollowsTheTvAndComesBack() throws Exception {
        Renderer tv = tv("Living Room TV");
        Screens.grant(true);
        Screens.phone(true);
        Activity dlna = browser(0, 1);
        list(dlna, 0).getChildAt(0).performClick();
        Activity video = Screens.next();
        assertEquals(VideoActivity.class, video.getClass());
        SurfaceView surface = video.findViewById(R.id.suf);
        // The fake holder does not announce the surface on its own, so each registered callback is
        // called by hand to give the player its surface.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(surface.getHolder());
        Screens.idle(2500);
        assertEquals("film.mp4", text(video, R.id.title));
        // The 60-second video reads 01:00; after 2.5 s of idle time the clock shows 00:02.
        assertEquals("01:00", text(video, R.id.tv_total));
        assertEquals("00:02", text(video, R.id.tv_current));
        View play = video.findViewById(R.id.iv_play);
        // iv_play toggles pause: selected means paused, so the clock must still read 00:02 a
        // second later.
        play.performClick();
        Screens.idle(1000); // the bars hide after 3 s; a tap on the picture brings them back
        assertEquals(View.INVISIBLE, video.findViewById(R.id.lyt_control).getVisibility());
        assertTrue(play.isSelected());
        assertEquals("00:02", text(video, R.id.tv_current));
        // Tapping the picture brings the hidden bars back, so the seek bar can be touched again.
        surface.performClick();
        // 0.51 x 60 s is about 30.6 s, so the clock should read 00:3x; seeking also resumes
        // playback, which clears the play button's selection.
        seek(video.findViewById(R.id.sb_progress), 0.51f);
        Screens.idle(1000);
        assertTrue(text(video, R.id.tv_current), text(video, R.id.tv_current).startsWith("00:3"));
        assertFalse(play.isSelected());

        video.findViewById(R.id.push).performClick();
        until("cast", () -> toast(video, R.string.push_suc));
        assertEquals("PLAYING", tv.state);
        assertArrayEquals(Files.readAllBytes(new File(item(dlna, 0, 0).getmPath()).toPath()), tv.media);
        // While casting, the screen shows the TV's length and position rather than the local
        // player's.
        until("the TV's length shown", () -> text(video, R.id.tv_total).equals("01:00"));
        until("the TV's position shown", () -> follows(video, tv));

        // A pause on the phone is forwarded to the TV.
        play.performClick();
        until("paused on the TV", () -> tv.state.equals("PAUSED_PLAYBACK"));
        seek(video.findViewById(R.id.sb_progress), 0.51f);
        // Seeking to 0.51 of 60 s makes the TV jump past 30000 ms and play again.
        until("the TV seeks and plays", () -> tv.state.equals("PLAYING") && tv.position() >= 30000);
        // Waiting for 32000 ms makes sure the TV has played on after the seek before the screen is
        // compared with it.
        until("its position shown", () -> tv.position() >= 32000 && follows(video, tv));
        tv.lag = 300; // a slow TV: the seek comes while the pause is still on its way, and is not lost
        play.performClick();
        // 0.85 x 60 s = 51 s, hence the 51000 ms check below.
        seek(video.findViewById(R.id.sb_progress), 0.85f);
        until("the TV seeks again and plays", () -> tv.state.equals("PLAYING") && tv.position() >= 51000);
        tv.lag = 0;

        video.findViewById(R.id.push).performClick();
        assertTrue(toast(video, R.string.stop_push));
        until("the TV stops", () -> tv.state.equals("STOPPED"));
        // Once casting stops, local playback carries on at or past the TV's last position instead
        // of starting over.
        Screens.idle(2000);
        // Both strings are zero-padded mm:ss, so the string comparison orders them as times.
        assertTrue(text(video, R.id.tv_current), text(video, R.id.tv_current).compareTo("00:32") >= 0);
        assertFalse(play.isSelected());
    }

    @Test
    public void musicPlaysAndCasts() throws Exception {
        Renderer tv = tv("Living Room TV");
        Screens.grant(true);
        Screens.phone(true);
        Activity dlna = browser(1, 1);
        list(dlna, 1).getChildAt(0).performClick();
        Activity music = Screens.next();
        assertEquals(MusicActivity.class, music.getClass());
        // The clock is sampled right away, so the check below proves that local playback advanced.
        String at = text(music, R.id.tv_current);
        Screens.idle(2000);
        assertEquals("song.wav", text(music, R.id.titleText));
        // The song is 30 s long.
        assertEquals("00:30", text(music, R.id.tv_total));
        assertTrue(at + " then " + text(music, R.id.tv_current), text(music, R.id.tv_current).compareTo(at) > 0);

        music.findViewById(R.id.dlnaBtn).performClick();
        until("cast", () -> toast(music, R.string.push_suc));
        assertEquals("PLAYING", tv.state);
        assertArrayEquals(Files.readAllBytes(new File(item(dlna, 1, 0).getmPath()).toPath()), tv.media);
        until("the TV's position shown", () -> follows(music, tv));
        // On the music screen, iv_play pauses the cast on the TV.
        music.findViewById(R.id.iv_play).performClick();
        until("paused on the TV", () -> tv.state.equals("PAUSED_PLAYBACK"));

        music.findViewById(R.id.dlnaBtn).performClick();
        assertTrue(toast(music, R.string.stop_push));
        until("the TV stops", () -> tv.state.equals("STOPPED"));
    }

    @Test
    public void documentOpensAndCasts() throws Exception {
        Renderer tv = tv("Living Room TV");
        Screens.grant(true);
        Screens.phone(true);
        Activity dlna = browser(3, 1);
        MediaInfo manual = item(dlna, 3, 0);
        list(dlna, 3).getChildAt(0).performClick();
        Activity doc = Screens.next();
        assertEquals(DocActivity.class, doc.getClass());
        ViewGroup reader = doc.findViewById(R.id.rl_header);
        // The reader's first header child shows the document's name and its size in bytes.
        assertEquals("manual.pdf\n15 B", ((TextView) reader.getChildAt(0)).getText().toString());

        doc.findViewById(R.id.pushBtn).performClick();
        until("cast", () -> toast(doc, R.string.push_suc));
        assertEquals("manual.pdf", text(doc, R.id.titleText));
        // Unlike the photo cast, a document's URL keeps the file extension after its id.
        assertTrue(tv.uri, tv.uri.endsWith("/" + manual.getmID() + ".pdf"));
        assertArrayEquals(Files.readAllBytes(new File(manual.getmPath()).toPath()), tv.media);
        doc.findViewById(R.id.pushBtn).performClick();
        assertTrue(toast(doc, R.string.stop_push));
    }

    @Test
    public void castChoosesAmongSeveralTvs() throws Exception {
        Renderer living = tv("Living Room TV"), bedroom = tv("Bedroom TV");
        Screens.grant(true);
        Screens.phone(true);
        // Waits until both TVs are in listDev before opening the photo.
        Activity dlna = browser(2, 2);
        list(dlna, 2).getChildAt(0).performClick();
        Activity photo = Screens.next();
        photo.findViewById(R.id.pushBtn).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals(photo.getString(R.string.select_dlna_hint), ((TextView) choose.findViewById(R.id.txt_hint)).getText().toString());
        ListView list = choose.findViewById(R.id.list);
        until("both TVs listed", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        // The adapter's order is not fixed, so Bedroom TV's row is found by its friendly name.
        int i = ((Device) list.getAdapter().getItem(0)).getFriendlyName().equals("Bedroom TV") ? 0 : 1;
        assertEquals("Bedroom TV", ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        list.performItemClick(list.getChildAt(i), i, i);
        assertFalse(choose.isShowing());
        until("cast", () -> toast(photo, R.string.push_suc));
        assertEquals("PLAYING", bedroom.state);
        // The TV that was not chosen never received media.
        assertEquals("NO_MEDIA_PRESENT", living.state);
    }

    @Test
    public void withNoTvFoundTheChoiceSearchesAndATvThatRefusesPlayLeavesTheVideoHere() throws Exception {
        Screens.grant(true);
        Screens.phone(true);
        // tvs = 0 skips the wait for found devices, so the browser's search goes unanswered.
        Activity dlna = browser(0, 0);
        Thread.sleep(300); // the browser's search went unanswered
        // This TV is created lacking "Play", so it turns down the cast.
        Renderer tv = tv("Old TV", "Play");
        list(dlna, 0).getChildAt(0).performClick();
        Activity video = Screens.next();
        SurfaceView surface = video.findViewById(R.id.suf);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(surface.getHolder());
        Screens.idle(1000);

        video.findViewById(R.id.push).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        ListView list = choose.findViewById(R.id.list);
        // While the search is still running, the dialog's first item is null.
        assertNull(list.getAdapter().getItem(0)); // searching
        until("the TV found", () -> list.getAdapter().getItem(0) != null && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until("refused", () -> toast(video, R.string.push_fail));
        // After the refused Play the TV is stopped and the push button is no longer selected.
        assertEquals("STOPPED", tv.state);
        assertFalse(video.findViewById(R.id.push).isSelected());
        String at = text(video, R.id.tv_current);
        Screens.idle(2000);
        assertFalse(video.findViewById(R.id.iv_play).isSelected());
        // The video keeps playing on the phone: the clock moves forward and play is not selected.
        assertTrue(at + " then " + text(video, R.id.tv_current), text(video, R.id.tv_current).compareTo(at) > 0);
    }

    @Test
    public void emptyPhoneShowsEmptyTabsAfterStorageIsRefusedThenGrantedInSettings() throws Exception {
        Application app = Screens.grant(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Phone storage without media, so every tab should turn out empty.
        Screens.phone(false);
        ActivityController<DlnaActivity> c = Robolectric.buildActivity(DlnaActivity.class).setup();
        DlnaActivity dlna = c.get();
        dlna.findViewById(R.id.btn_open).performClick();
        String[] asked = shadowOf(dlna).getLastRequestedPermission().requestedPermissions;
        // A refusal brings up a dialog that offers the app's system settings.
        dlna.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(dlna.getString(R.string.permission_storage), ((TextView) ask.findViewById(R.id.msg)).getText().toString());
        ask.findViewById(R.id.btn_yes).performClick();
        // Accepting starts the application-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, dlna.findViewById(R.id.lyt_open).getVisibility());

        // Pausing, stopping, restarting and resuming the same controller mimics a return from
        // Settings, where the browser looks at the permission again.
        c.pause().stop(); // in Settings the user allows storage, then comes back
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c.restart().resume();
        until("scanned", () -> dlna.getString(R.string.refresh_suc).equals(ShadowToast.getTextOfLatestToast()));
        int[] tabs = {R.id.lyt_video, R.id.lyt_music, R.id.lyt_photo, R.id.lyt_doc};
        int[] empty = {R.string.no_video, R.string.no_music, R.string.no_photo, R.string.no_doc};
        for (int t = 0; t < 4; t++) {
            dlna.findViewById(tabs[t]).performClick();
            Screens.idle(1500);
            // An empty tab holds a single row that carries its empty-state text.
            assertEquals(1, list(dlna, t).getAdapter().getCount());
            assertEquals(dlna.getString(empty[t]), text(list(dlna, t).getChildAt(0), R.id.txt_empty));
        }
    }

    @Test
    public void tvTimesReadAndWritten() {
        // 1 h 2 min 3 s = 3600 + 120 + 3 = 3723 s.
        assertEquals(3723, Util.TimeStrToInt("1:02:03"));
        // The fractional part is dropped: 0:00:05.500 gives 5.
        assertEquals(5, Util.TimeStrToInt("0:00:05.500"));
        // Text that is not a time, and null, both read as 0.
        assertEquals(0, Util.TimeStrToInt("NOT_IMPLEMENTED"));
        assertEquals(0, Util.TimeStrToInt(null));
        // The writer takes milliseconds: 3723000 ms becomes 01:02:03.
        assertEquals("01:02:03", Util.TimeIntToStrH(3723000));
    }

    /**
     * lacks names actions the TV does not support, as "Play" above; the TV is registered so that
     * endProcess turns it off.
     */
    private Renderer tv(String name, String... lacks) throws Exception {
        Renderer tv = new Renderer(name, lacks);
        tvs.add(tv);
        return tv;
    }

    /** Opens the media browser with storage granted, lets it find the TVs that are on, and shows tab t's first page. */
    private static Activity browser(int t, int tvs) throws Exception {
        Activity dlna = Robolectric.buildActivity(DlnaActivity.class).setup().get();
        // With tvs == 0 the condition holds at once and no search result is awaited.
        until(tvs + " TVs found", () -> tvs == 0 || DlnaActivity.listDev != null && DlnaActivity.listDev.size() == tvs);
        // The inline array maps the tab index t to its tab button: 0 video, 1 music, 2 photo, 3
        // doc.
        dlna.findViewById(new int[]{R.id.lyt_video, R.id.lyt_music, R.id.lyt_photo, R.id.lyt_doc}[t]).performClick();
        until("tab listed", () -> item(dlna, t, 0) != null && list(dlna, t).getChildCount() > 0);
        return dlna;
    }

    /** Touches the file with a date minutes from now, making it if missing. */
    private static void file(File sd, String name, int minutes) throws Exception {
        File f = new File(sd, name);
        // Writes a tiny PDF body only when the file is missing, so touching an existing file
        // changes only its date.
        if (!f.exists()) Files.write(f.toPath(), ("%PDF-1.4\n% " + name + "\n%%EOF\n").getBytes());
        // minutes * 60000L is computed as a long, so large offsets cannot overflow an int.
        f.setLastModified(System.currentTimeMillis() + minutes * 60000L);
    }

    private static ListView list(Activity dlna, int t) {
        // Relies on the pager keeping one child page per tab, in tab order, all of them created.
        return ((ViewGroup) dlna.findViewById(R.id.viewpager)).getChildAt(t).findViewById(R.id.listView);
    }

    private static MediaInfo item(Activity dlna, int t, int i) {
        return (MediaInfo) list(dlna, t).getAdapter().getItem(i);
    }

    private static String names(Activity dlna, int t) {
        List<String> names = new ArrayList<>();
        // Stops at the first null item, so a trailing row whose item is null, such as "no more",
        // is left out.
        for (int i = 0; item(dlna, t, i) != null; i++) names.add(item(dlna, t, i).getmName());
        return names.toString();
    }

    private static String text(Object in, int id) {
        // Accepts either an Activity or a View as the root to search from.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The screen shows the TV's play position, to the second. */
    private static boolean follows(Activity a, Renderer tv) {
        String[] t = text(a, R.id.tv_current).split(":");
        long shown = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
        // Requiring 2000 ms shows the TV has really played; one second of slack absorbs rounding,
        // e.g. 00:05 shown against 5900 ms gives 5 vs 5.
        return tv.position() >= 2000 && Math.abs(shown - tv.position() / 1000) <= 1;
    }

    private static boolean toast(Activity a, int id) {
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The user drags the list by dy pixels at its bottom (dy < 0, load more) or top (dy > 0, refresh). */
    private static void pull(ListView list, int dy) {
        // Scrolls to the last row for a load-more pull, or to the first row for a refresh, before
        // dragging.
        list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
        Screens.idle(100);
        // Touches go to the list's parent, the view that handles pulling, starting at its centre.
        View pull = (View) list.getParent();
        float x = pull.getWidth() / 2f, y = pull.getHeight() / 2f;
        // Down, a move of half of dy, a move of all of dy, then up at dy.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dy / 2}, {MotionEvent.ACTION_MOVE, dy},
                {MotionEvent.ACTION_UP, dy}};
        for (int[] m : moves) touch(pull, m[0], x, y + m[1]);
    }

    /** The user swipes the pager to its next page. */
    private static void swipe(View pager) {
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        touch(pager, MotionEvent.ACTION_DOWN, w * 0.9f, y);
        // Eight moves of 10% of the width each, from 0.9w down to 0.1w, form a right-to-left fling
        // onto the next page.
        for (int i = 1; i <= 8; i++) touch(pager, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y);
        touch(pager, MotionEvent.ACTION_UP, w * 0.1f, y);
        // Lets the page settle before the test reads the title.
        Screens.idle(1000);
    }

    /** The user taps the seek bar at this fraction of its length. */
    private static void seek(View bar, float at) {
        // Maps the fraction to the track between the paddings: width 1000 with 20 px padding on
        // each side at 0.51 gives 20 + 0.51 x 960 = 509.6.
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    private static void touch(View v, int action, float x, float y) {
        // Idling before each event spaces successive events in time; downTime and eventTime share
        // one timestamp.
        Screens.idle(16);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Lets the app's threads and the TVs work in real time while the main looper runs, until done holds (at most 10 s). */
    private static void until(String what, BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 50 ms real sleep plus 50 ms of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Screens.idle(50);
        }
        // Checks once more after the loop, failing with the given label if the condition never
        // held.
        assertTrue(what, done.getAsBoolean());
    }
}
