/*
 * Drives the app's family, membership, message, QR-code and room screens end to end under
 * Robolectric, against the service set up by Screens.hosts and seeded through CloudService. Each
 * test seeds accounts and families straight into CloudService, signs in through the login screen,
 * then taps views and checks both the screens and the service's stored records. Helpers at the end
 * stand in for the world outside the app. They post HTTP forms as a second device, feed a
 * synthetic camera frame to the scanner, swipe list rows open, and restart the process to act as
 * another phone. The process is reset after every test, so no test depends on another's state.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.AccountTest.accountTab;
import static com.velvono.newsmart.AccountTest.click;
import static com.velvono.newsmart.AccountTest.hint;
import static com.velvono.newsmart.AccountTest.screen;
import static com.velvono.newsmart.AccountTest.toast;
import static com.velvono.newsmart.AccountTest.type;
import static com.velvono.newsmart.AccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvono.newsmart.activity.CaptureActivity;
import com.velvono.newsmart.activity.CreateFamilyActivity;
import com.velvono.newsmart.activity.FamilyActivity;
import com.velvono.newsmart.activity.FamilyGuideActivity;
import com.velvono.newsmart.activity.JoinFamilyActivity;
import com.velvono.newsmart.activity.MsgActivity;
import com.velvono.newsmart.activity.QRCodeActivity;
import com.velvono.newsmart.adapter.FamilyAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;

import host.CloudService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Families, members, messages, QR codes and rooms, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Shared by every seeded account and by each sign-in, whether through the login screen or by
     * HTTP, so any phone can sign in as any account.
     */
    private static final String PWD = "secret0";

    @BeforeClass
    public static void hosts() throws Exception {
        // Runs once before all tests; every later CloudService call and HTTP post depends on what
        // it prepares.
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        // Runs after every test, the same reset otherPhone uses mid-test, so the next test starts
        // without this one's screens or singletons.
        Screens.newProcess();
    }

    @Test
    public void guideAfterLoginWithoutFamilyCreatesOneThatHomeShows() throws Exception {
        // A new account has no family, so signing in leads to the add-family guide rather than
        // straight to a family.
        account("13500000001", "Ann");
        Activity home = signIn("13500000001");
        Activity guide = screen();
        assertEquals(FamilyGuideActivity.class, guide.getClass());
        click(guide, R.id.btn_create);
        Activity create = screen();
        assertEquals(CreateFamilyActivity.class, create.getClass());
        // The name field is prefilled from the default_family template with the nickname, so here
        // it reads that template formatted with "Ann".
        assertEquals(String.format(create.getString(R.string.default_family), "Ann"), text(create, R.id.edit_name));
        type(create, R.id.edit_name, "Ann Flat");
        click(create, R.id.start);
        CircularProgressButton start = create.findViewById(R.id.start);
        // After 300 ms the button must be part-way through its progress, neither idle at 0 nor
        // finished at 100, so the reply has not come yet.
        Screens.idle(300);
        assertTrue(start.getProgress() > 0 && start.getProgress() < 100);
        until(() -> start.getProgress() == 100);
        assertEquals(create.getString(R.string.create_suc), text(create, R.id.txt_hint));
        // A second tap on the finished button closes the screen, and the home title then takes the
        // new family's name.
        click(create, R.id.start);
        assertTrue(create.isFinishing());
        until(() -> "Ann Flat".equals(text(home, R.id.txt_home)));
    }

    @Test
    public void familyQrCodeHoldsTheFamilyId() throws Exception {
        String id = family("13500000002", "Bo", "Bo House");
        Activity fam = familyScreen(signIn("13500000002"));
        click(fam, R.id.lyt_code);
        Activity qr = screen();
        assertEquals(QRCodeActivity.class, qr.getClass());
        Bitmap bmp = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Pixels left at 0 are fully transparent black. RGBLuminanceSource ignores alpha and would
        // read them as dark, so they are turned opaque white before decoding.
        for (int i = 0; i < px.length; i++) px[i] = px[i] == 0 ? 0xffffffff : px[i]; // on a white screen
        String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        // The code's text is JSON; the family id sits at family.id.
        assertEquals(id, new JSONObject(code).getJSONObject("family").getString("id"));
    }

    @Test
    public void secondAccountJoinsByScanningAndTheAdminSeesTheApplication() throws Exception {
        String id = family("13500000003", "Cy", "Cy Home");
        account("13500000004", "Di");
        signIn("13500000004");
        click(screen(), R.id.btn_join);
        Activity capture = screen();
        assertEquals(CaptureActivity.class, capture.getClass());
        // The payload has the same family.id shape that the QR screen encodes.
        scan(capture, "{\"family\":{\"id\":\"" + id + "\"}}");
        Activity join = screen();
        assertEquals(JoinFamilyActivity.class, join.getClass());
        assertEquals("Cy Home", text(join, R.id.name));
        // The admin line shows the nickname and the phone number, separated by a space.
        assertEquals("Cy 13500000003", text(join, R.id.admin));
        click(join, R.id.start);
        until(() -> ((CircularProgressButton) join.findViewById(R.id.start)).getProgress() == 100);
        assertEquals(join.getString(R.string.join_suc), text(join, R.id.txt_hint));

        // Switches to a fresh process so the admin signs in on a separate phone from the
        // applicant.
        otherPhone(); // the admin's
        // messages waits until exactly one row is listed, so the assertion below sees the
        // application.
        Activity msgs = messages(signIn("13500000003"), 1);
        assertTrue(Screens.texts(msgs).contains(String.format(msgs.getString(R.string.apply_msg), "Di", "13500000004")));
    }

    @Test
    public void applicationsPromptTheAdminWhoAgreesToOneAndRefusesTheOther() throws Exception {
        String id = family("13500000005", "Eve", "Eve Home");
        account("13500000006", "Fay");
        account("13500000007", "Gus");
        // Waits for AccountTest.mqttUp before the real sign-in, so the applications posted below
        // happen after that condition holds.
        AccountTest.login();
        until(AccountTest::mqttUp);
        Activity home = signIn("13500000005");
        // The application goes straight to the service by HTTP, as if from another device; the app
        // learns of it without any tap.
        apply("13500000006", id);
        until(() -> hint().equals(home.getString(R.string.has_msg)));
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app has posted a notification under id 123456.
        assertNotNull(shadowOf(nm).getNotification(123456));
        apply("13500000007", id);
        // The second application brings up a prompt dialog. Its yes button opens the message list,
        // which then holds both applications.
        Screens.idle(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Activity msgs = screen();
        assertEquals(MsgActivity.class, msgs.getClass());
        ListView list = msgs.findViewById(R.id.listView);
        until(() -> list.getCount() == 2);
        // Row 0 is Fay's application, the first one posted. Agreeing removes it and leaves one
        // row.
        tap(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> hint().equals(String.format(msgs.getString(R.string.agree_apply), "Fay")));
        assertEquals(1, list.getCount());
        tap(list, 0);
        // The no button refuses Gus, which empties the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        until(() -> hint().equals(msgs.getString(R.string.refuse_apply)));
        assertEquals(0, list.getCount());
        msgs.finish();

        accountTab(home);
        click(home, R.id.lyt_home); // home again fetches the families
        Screens.idle(1000);
        // The members are now the admin and Fay only; the refused applicant was never added.
        assertEquals(Arrays.asList("13500000005", "13500000006"), phones(familyScreen(home)));
    }

    @Test
    public void invitedMemberAcceptsAndHomeShowsTheFamily() throws Exception {
        family("13500000008", "Hal", "Hal Home");
        account("13500000009", "Ida");
        click(familyScreen(signIn("13500000008")), R.id.btn_add);
        Activity invite = screen();
        type(invite, R.id.edit_name, "13500000009");
        click(invite, R.id.start);
        until(() -> invite.getString(R.string.invite_suc).equals(text(invite, R.id.txt_hint)));

        otherPhone(); // the invitee's
        Activity home = signIn("13500000009");
        // The invitee has no family yet, so the add-family guide opens on top of home.
        assertEquals(FamilyGuideActivity.class, screen().getClass());
        accountTab(home).findViewById(R.id.menu_msg).performClick();
        leaveWhileWaiting(screen(), 300); // the list is asked for at once; she goes back before it comes
        // Opening the messages a second time waits for the invite that the first, abandoned
        // attempt never showed.
        Activity msgs = messages(home, 1);
        assertTrue(Screens.texts(msgs).contains(String.format(msgs.getString(R.string.invite_msg), "Hal", "13500000008", "Hal Home")));
        // The invite is the single row; agreeing joins Hal's family.
        tap(msgs.findViewById(R.id.listView), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> hint().equals(String.format(msgs.getString(R.string.agree_invite), "Hal Home")));
        msgs.finish();
        // Back on the home tab, the title updates to the joined family.
        click(home, R.id.lyt_home);
        until(() -> "Hal Home".equals(text(home, R.id.txt_home)));
    }

    @Test
    public void familiesAreListedAndSwitchedFromTheListAndFromHomesTitle() throws Exception {
        family("13500000010", "Jo", "Jo North");
        String south = family("13500000011", "Kit", "Kit South");
        // Jo now belongs to two families: her own, seeded first, and Kit's.
        CloudService.addMember(south, "13500000010");
        Activity home = signIn("13500000010");
        // Home shows Jo's own family, the one she is admin of.
        assertEquals("Jo North", text(home, R.id.txt_home));
        accountTab(home).findViewById(R.id.menu_share).performClick();
        Activity manage = screen();
        ListView list = manage.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // With exactly two rows, 1 minus the selected index is the other row. A selection of 0
        // gives row 1, and a selection of 1 gives row 0.
        int other = 1 - ((FamilyAdapter) list.getAdapter()).getSel();
        tap(list, other);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Activity fam = screen();
        // Confirming the switch toasts the new family's name and opens that family's screen.
        assertEquals(String.format(fam.getString(R.string.switch_home_suc), "Kit South"), ShadowToast.getTextOfLatestToast());
        assertEquals(FamilyActivity.class, fam.getClass());
        assertEquals("Kit South", text(fam, R.id.titleText));
        // Jo is an ordinary member of Kit South, not its admin.
        assertEquals(fam.getString(R.string.common), text(fam, R.id.txt_admin));
        fam.finish();
        manage.finish();

        click(home, R.id.lyt_home);
        Screens.idle(500);
        // Tapping home's title opens a selection dialog with its own family list; again the
        // unselected row of the two is tapped.
        click(home, R.id.txt_home);
        Dialog select = ShadowDialog.getLatestDialog();
        ListView rows = select.findViewById(R.id.list);
        tap(rows, 1 - ((FamilyAdapter) rows.getAdapter()).getSel());
        until(() -> !select.isShowing());
        Screens.idle(600);
        // The dialog closing and the 600 ms idle let home switch back, so the title shows Jo North
        // again.
        assertEquals("Jo North", text(home, R.id.txt_home));
    }

    @Test
    public void adminRenamesRemovesTransfersAndQuits() throws Exception {
        String id = family("13500000012", "Lu", "Lu Home");
        account("13500000013", "Max");
        account("13500000014", "Ned");
        CloudService.addMember(id, "13500000013");
        CloudService.addMember(id, "13500000014");
        Activity fam = familyScreen(signIn("13500000012"));
        assertEquals(fam.getString(R.string.admin), text(fam, R.id.txt_admin));

        click(fam, R.id.lyt_name);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("Lu Lake House");
        edit.findViewById(R.id.check).performClick();
        until(() -> toast(fam, R.string.rename_suc));
        assertEquals("Lu Lake House", text(fam, R.id.titleText));
        // The rename is checked in the service's record as well as on screen.
        assertEquals("Lu Lake House", CloudService.family(id).getString("name"));

        ListView list = fam.findViewById(R.id.listView);
        // The row's menu is the slid-out view; its second child removes that member after a yes in
        // the confirm dialog.
        menu(list, phones(fam).indexOf("13500000014")).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> toast(fam, R.string.delete_suc));
        assertEquals(Arrays.asList("13500000012", "13500000013"), phones(fam));

        // After Ned's removal, row 1 is Max. The menu's first child hands the admin role over
        // after confirmation.
        menu(list, 1).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The transfer finishes the old family screen and opens a fresh one, where Lu is now shown
        // as an ordinary member.
        Activity again = screen();
        assertTrue(fam.isFinishing());
        assertEquals(fam.getString(R.string.common), text(again, R.id.txt_admin));
        // In the stored member array, the entry at index 1 now carries isAdmin 9.
        assertEquals(9, CloudService.family(id).getJSONArray("user").getJSONObject(1).getInt("isAdmin"));

        click(again, R.id.btn_quit);
        // The quit button first asks, showing the quit_family_ask text as the hint.
        assertEquals(again.getString(R.string.quit_family_ask), hint());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(again::isFinishing);
        assertTrue(toast(again, R.string.quit_suc));
        // Lu has left, so one member remains in the stored family.
        assertEquals(1, CloudService.family(id).getJSONArray("user").length());
    }

    @Test
    public void roomsAreCreatedRenamedAndDeleted() throws Exception {
        String id = family("13500000015", "Oz", "Oz Home");
        accountTab(signIn("13500000015")).findViewById(R.id.menu_room).performClick();
        Activity rooms = screen();
        ListView list = rooms.findViewById(R.id.listView);
        // A new family starts with no rooms.
        assertEquals(0, list.getCount());
        click(rooms, R.id.addBtn);
        Activity create = screen();
        type(create, R.id.edit_name, "Living room");
        click(create, R.id.start);
        until(() -> create.getString(R.string.room_create_suc).equals(text(create, R.id.txt_hint)));
        click(create, R.id.start);
        assertTrue(create.isFinishing());
        // The list only grows once the room screen is resumed, which is done here by hand.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(rooms); // back on the room list
        assertEquals(1, list.getCount());

        // For rooms, the first menu child renames and the second deletes.
        menu(list, 0).getChildAt(0).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("客房 2");
        edit.findViewById(R.id.check).performClick();
        until(() -> toast(rooms, R.string.rename_suc));
        // A short idle lets the list redraw before its texts are searched for the new name.
        Screens.idle(100);
        assertTrue(Screens.texts(rooms).contains("客房 2"));

        menu(list, 0).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> toast(rooms, R.string.delete_suc));
        assertEquals(0, list.getCount());
        // The deletion also empties the stored family's room array.
        assertEquals(0, CloudService.family(id).getJSONArray("room").length());
    }

    @Test
    public void namesThatAreEmptyOrTooLongAreRefusedBeforeSending() throws Exception {
        String id = family("13500000016", "Pam", "Pam Home");
        Activity home = signIn("13500000016");
        String tooLong = "一二三四五六七八九十"; // 30 bytes in UTF-8; 29 pass
        Activity fam = familyScreen(home);
        click(fam, R.id.lyt_name);
        Dialog edit = ShadowDialog.getLatestDialog();
        // A blank name and a 30-byte name are each refused, each with its own toast, and the
        // rename dialog stays open after both.
        for (String name : new String[]{" ", tooLong}) {
            ((EditText) edit.findViewById(R.id.edit)).setText(name);
            edit.findViewById(R.id.check).performClick();
            assertTrue(toast(fam, name.isBlank() ? R.string.name_error : R.string.length_error));
            assertTrue(edit.isShowing());
        }
        fam.finish();

        accountTab(home).findViewById(R.id.menu_share).performClick();
        click(screen(), R.id.addBtn);
        click(screen(), R.id.btn_create);
        Activity create = screen();
        for (String name : new String[]{" ", tooLong}) {
            type(create, R.id.edit_name, name);
            click(create, R.id.start);
            assertTrue(toast(create, name.isBlank() ? R.string.name_error : R.string.length_error));
            // The progress staying at 0 shows that no request was started for the refused name.
            assertEquals(0, ((CircularProgressButton) create.findViewById(R.id.start)).getProgress());
        }
        // Nine three-byte characters and two ASCII letters make 9×3+2 = 29 bytes, just under the
        // limit, so this name is sent and the family is created.
        type(create, R.id.edit_name, "一二三四五六七八九ab");
        click(create, R.id.start);
        until(() -> create.getString(R.string.create_suc).equals(text(create, R.id.txt_hint)));

        accountTab(home).findViewById(R.id.menu_room).performClick();
        click(screen(), R.id.addBtn);
        Activity room = screen();
        for (String name : new String[]{" ", tooLong}) {
            type(room, R.id.edit_name, name);
            click(room, R.id.start);
            assertTrue(toast(room, name.isBlank() ? R.string.name_error : R.string.length_error));
        }
        // The room button never started either, and the stored family name is still the one
        // seeded.
        assertEquals(0, ((CircularProgressButton) room.findViewById(R.id.start)).getProgress());
        assertEquals("Pam Home", CloudService.family(id).getString("name"));
    }

    @Test
    public void scannedCodeOfAFamilyThatIsGoneShowsTheFailureAndClosesTheScanner() throws Exception {
        account("13500000017", "Quin");
        signIn("13500000017");
        click(screen(), R.id.btn_join);
        Activity capture = screen();
        // No family exists under this id, which the test then expects the query to report.
        scan(capture, "{\"family\":{\"id\":\"000000000000000000000000\"}}");
        // The failure text embeds the service's code -3 and the no_family_hint message.
        until(() -> hint().equals(String.format(capture.getString(R.string.query_fail),
                "code:-3,msg:" + capture.getString(R.string.no_family_hint))));
        // Dismissing the failure dialog with its ok button closes the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        until(capture::isFinishing);
    }

    @Test
    public void memberWhoIsNotAdminHasNoMemberMenuAndCannotRenameTheFamily() throws Exception {
        String id = family("13500000018", "Ray", "Ray Home");
        account("13500000019", "Sol");
        CloudService.addMember(id, "13500000019");
        Activity fam = familyScreen(signIn("13500000019"));
        assertEquals(fam.getString(R.string.common), text(fam, R.id.txt_admin));
        // For a non-admin, the slid-out menu view has no children, so member actions are not
        // offered.
        assertEquals(0, menu(fam.findViewById(R.id.listView), 0).getChildCount());
        click(fam, R.id.lyt_name);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("Sol Home");
        edit.findViewById(R.id.check).performClick();
        // The service refuses with code 50020; the screen shows it and keeps the old name, as does
        // the stored record.
        until(() -> hint().equals(String.format(fam.getString(R.string.rename_fail),
                "code:50020,msg:only the family's admin can do this")));
        assertEquals("Ray Home", text(fam, R.id.titleText));
        assertEquals("Ray Home", CloudService.family(id).getString("name"));

        click(fam, R.id.lyt_name);
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText("Sol Home");
        edit.findViewById(R.id.check).performClick();
        // A second attempt is abandoned at once, with no idle first, to check that the refusal
        // never shows afterwards.
        leaveWhileWaiting(fam, 0); // he goes back before the refusal comes
    }

    // ---- helpers ----

    /** Once the screen waits for an answer, back closes it; its wait ends with it, and no answer shows afterwards. */
    private static void leaveWhileWaiting(Activity a, long after) throws Exception {
        // The wait dialog is taken as the latest one shown; after idles the main looper for that
        // long first.
        Screens.idle(after);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        click(a, R.id.backBtn);
        assertTrue(a.isFinishing());
        // The destroy callback is run by hand, since finishing alone does not destroy the activity
        // here; the wait dialog must be closed by then.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        assertFalse(wait.isShowing());
        // The real sleep lets a reply still arriving from outside the main looper come in, and the
        // idle then runs anything it queued. If no new dialog appeared, the latest one is still
        // the wait dialog.
        Thread.sleep(1500);
        Screens.idle(1500);
        assertSame(wait, ShadowDialog.getLatestDialog());
    }

    static void account(String phone, String nick) {
        CloudService.addAccount(phone, PWD, nick);
    }

    static String family(String admin, String nick, String name) {
        account(admin, nick);
        // Seeds the admin's account first, then the family, and returns the id CloudService gives
        // it.
        return CloudService.addFamily(admin, name);
    }

    /** The next phone: the app's process starts anew, with the singletons SmartLauncher makes. */
    private static void otherPhone() throws Exception {
        // The fresh process has none of the old instances, so the three getInstance calls with the
        // application context rebuild them before any screen needs them.
        Screens.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        HttpUtil.getInstance(app);
        GateContainer.getInstance(app);
        CnetMqtt.getInstance(app);
    }

    /** Signs in and returns the home screen once it shows the family (or has opened the add-family guide). */
    static Activity signIn(String phone) throws Exception {
        // Clears any started-activity intents left over from earlier screens, so the screens taken
        // next come from this sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity login = AccountTest.login();
        type(login, R.id.nameEdit, phone);
        type(login, R.id.passwordET, PWD);
        click(login, R.id.signInBtn);
        Activity home = screen();
        // One second of idling lets home load the families before it is returned; the test then
        // checks what home opened.
        Screens.idle(1000);
        return home;
    }

    /** Account tab, family list, then the current family's screen. */
    static Activity familyScreen(Activity home) throws Exception {
        accountTab(home).findViewById(R.id.menu_share).performClick();
        Activity manage = screen();
        ListView list = manage.findViewById(R.id.listView);
        // getSel gives the row of the current family, which opens that family's screen.
        tap(list, ((FamilyAdapter) list.getAdapter()).getSel());
        return screen();
    }

    /** Account tab, messages, until the list holds n rows. */
    private static Activity messages(Activity home, int n) throws Exception {
        accountTab(home).findViewById(R.id.menu_msg).performClick();
        Activity msgs = screen();
        ListView list = msgs.findViewById(R.id.listView);
        // Polls until exactly n rows are shown, since the list arrives after the screen opens.
        until(() -> list.getCount() == n);
        return msgs;
    }

    private static List<String> phones(Activity fam) {
        ListView list = fam.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // Each list item is a UserItem, so the phones come back in list order.
        for (int i = 0; i < list.getCount(); i++) out.add(((UserItem) list.getItemAtPosition(i)).getPhone());
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int pos) {
        Screens.idle(100);
        // ListView only has children for the rows on screen, so the child index is the position
        // minus the first visible position. For example, position 3 with row 1 first visible is
        // child 2.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    /** Slides the row left under the finger; returns the menu it shows. */
    private static ViewGroup menu(ListView list, int pos) {
        // The selection scrolls the row on screen so that it has a child view to touch.
        list.setSelection(pos); // scrolled to it
        Screens.idle(100);
        ViewGroup row = (ViewGroup) list.getChildAt(pos - list.getFirstVisiblePosition());
        // The finger starts 20 px inside the row's right edge, at its vertical middle, in the
        // list's coordinates.
        float x = row.getWidth() - 20, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event, two moves to 100 px and then 250 px left of the start, and an up at 250 px
        // together make a leftward swipe.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - 100},
                {MotionEvent.ACTION_MOVE, x - 250}, {MotionEvent.ACTION_UP, x - 250}}) {
            // Each event's time is 20 ms after the previous one, because t is advanced in the
            // argument list.
            MotionEvent ev = MotionEvent.obtain(t, t += 20, (int) e[0], e[1], y, 0);
            list.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // The row's second child is taken as the menu; the tests read its children as the actions.
        return (ViewGroup) row.getChildAt(1);
    }

    /** Another phone signed in as this account applies to join the family. */
    private static void apply(String phone, String familyId) throws Exception {
        // A sign-in over HTTP with phoneMac set to other yields its own token; the application is
        // then posted with that token and must return code 0.
        String token = post("/app/account/signIn", "phone=" + phone + "&pwd=" + PWD + "&phoneMac=other", null).getString("token");
        assertEquals(0, post("/app/apply/join", "familyId=" + familyId, token).getInt("code"));
    }

    static JSONObject post(String path, String form, String token) throws Exception {
        // The base URL comes from the smart.service system property. Enabling output makes
        // HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("smart.service") + path).openConnection();
        c.setDoOutput(true);
        // When present, the token is sent as the raw Authorization header.
        if (token != null) c.setRequestProperty("Authorization", token);
        try (OutputStream out = c.getOutputStream()) {
            // The form goes as UTF-8 bytes, and the reply is read whole and parsed as one JSON
            // object.
            out.write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /**
     * The device's part: the surface comes up, and the back camera (640x480 preview) sees the code
     * held in front of it, centred; its preview frame (NV21, landscape as the sensor gives it) goes to the app.
     */
    static void scan(Activity capture, String text) throws Exception {
        Camera cam = Camera.open();
        // Adds 640x480 to the preview sizes the shadow camera reports, so the scanner can pick
        // that size; the camera is released so the app can open it.
        shadowOf(cam.getParameters()).addSupportedPreviewSize(640, 480);
        cam.release();
        SurfaceView view = capture.findViewById(R.id.capture_preview);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric makes no surface, so surfaceCreated is called on each registered callback to
        // start the scanner's camera.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int w = 640, h = 480;
        // NV21 holds a full-size luma plane of w×h bytes followed by interleaved chroma at a
        // quarter of that size, giving w×h×3/2. Filling with 128 makes the chroma neutral.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) { // the portrait picture's column 479-y, row x
                // The sensor frame is landscape, and the code is placed in the portrait picture
                // rotated from it, centred with offsets (480−300)/2 = 90 and (640−300)/2 = 170.
                // For example, x = 170 and y = 389 give c = 0 and r = 0, the code's top-left
                // module.
                int c = h - 1 - y - 90, r = x - 170;
                boolean dark = c >= 0 && c < 300 && r >= 0 && r < 300 && code.get(c, r);
                // Luma 16 and 235 are the video-range black and white, used for the dark and light
                // parts of the code.
                nv21[x + y * w] = (byte) (dark ? 16 : 235);
            }
        }
        // The camera the scanner holds is read by reflection from its private field, and the frame
        // is delivered through that camera's preview callback.
        Field f = com.velvono.newsmart.zxing.camera.CameraManager.class.getDeclaredField("camera");
        f.setAccessible(true);
        shadowOf((Camera) f.get(((CaptureActivity) capture).getCameraManager())).invokePreviewCallback(nv21);
    }
}
