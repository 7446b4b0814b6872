/*
 * Robolectric tests drive the account screens the way a user would: they type into fields, click
 * views and read back toasts and dialogs, against accounts each test seeds in CloudService. Most
 * flows are asynchronous, so results are awaited with until, which polls a check while sleeping
 * and letting Screens run the app for up to about five seconds. screen() returns the next activity
 * the app started, and signIn and accountTab chain the steps that several tests share. The static
 * helpers are package-visible and reused by AppTest and AppStart, so changing their waits or
 * assertions changes those tests too.
 */
package com.velvono.newsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.activity.FamilyGuideActivity;
import com.velvono.newsmart.activity.FixPwdActivity;
import com.velvono.newsmart.activity.ForgetActivity;
import com.velvono.newsmart.activity.LoginActivity;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.utils.CnetMqtt;

import host.CloudService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, sign in, passwords, nickname, log off and forced logout, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs once per class, before any test, so every test sees the hosts Screens sets up.
     */
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    /**
     * JUnit runs this after each test, failing ones included, so a broken test still hands the
     * next one a new process.
     */
    @After
    public void endProcess() throws Exception {
        Screens.newProcess();
    }

    @Test
    public void registerWithSmsCodeThenSignInReachesHomeAndFamilyGuide() throws Exception {
        Activity login = login();
        register(login, "13700000001", "Ann", "secret1");
        assertEquals(login.getString(R.string.sign_in), ((Button) login.findViewById(R.id.signInBtn)).getText().toString());
        // Registration returns the screen to sign-in mode, and the button must already read
        // sign_in (asserted above) before this click signs in instead of registering again.
        click(login, R.id.signInBtn); // phone and password are still typed
        assertEquals(MainActivity.class, screen().getClass());
        // The account has no family, so the home screen is expected to start the add-family guide
        // within this half second of looper time.
        Screens.idle(500);
        assertEquals(FamilyGuideActivity.class, screen().getClass());
    }

    @Test
    public void signInShowsTheAccountsFamilyOnHome() throws Exception {
        CloudService.addAccount("13700000002", "secret2", "Bo");
        // With a family seeded, home lists it and starts no guide, which is why Screens.next()
        // must be null after the wait.
        CloudService.addFamily("13700000002", "Bo Flat");
        Activity login = login();
        type(login, R.id.nameEdit, "13700000002");
        type(login, R.id.passwordET, "secret2");
        click(login, R.id.signInBtn);
        Activity home = screen();
        assertEquals(MainActivity.class, home.getClass());
        Screens.idle(1000);
        // The first argument prints every text on the screen when the assertion fails.
        assertTrue(Screens.texts(home), Screens.texts(home).contains("Bo Flat"));
        assertNull(Screens.next());
    }

    @Test
    public void forgottenPasswordIsResetWithACode() throws Exception {
        CloudService.addAccount("13700000003", "forgot3", "Cy");
        Activity login = login();
        click(login, R.id.forgetText);
        Activity forget = screen();
        assertEquals(ForgetActivity.class, forget.getClass());
        type(forget, R.id.nameEdit, "13700000003");
        click(forget, R.id.obtain);
        // The code request completes off the main thread, so the send_suc toast is polled;
        // CloudService.lastCode is only read once it has shown.
        until(() -> toast(forget, R.string.send_suc));
        type(forget, R.id.passwordET, "newpass3");
        type(forget, R.id.pwd_repeat, "newpass3");
        type(forget, R.id.codeET, CloudService.lastCode("13700000003"));
        click(forget, R.id.btn_confirm);
        // On success the reset screen finishes itself, and the login activity built earlier is
        // still usable for the new sign-in.
        until(forget::isFinishing);
        assertTrue(toast(forget, R.string.set_suc));
        type(login, R.id.nameEdit, "13700000003");
        type(login, R.id.passwordET, "newpass3");
        click(login, R.id.signInBtn);
        assertEquals(MainActivity.class, screen().getClass());
    }

    @Test
    public void changedPasswordSendsBackToLoginWhereOnlyTheNewOneWorks() throws Exception {
        CloudService.addAccount("13700000004", "before4", "Di");
        View tab = accountTab(signIn("13700000004", "before4"));
        tab.findViewById(R.id.menu_fix).performClick();
        Activity fix = screen();
        assertEquals(FixPwdActivity.class, fix.getClass());
        type(fix, R.id.edit_old, "before4");
        type(fix, R.id.passwordET, "after44");
        type(fix, R.id.pwd_repeat, "after44");
        click(fix, R.id.btn_confirm);
        // A successful change ends the session, so the next screen the app starts must be login;
        // the toast is read on the fix screen's context.
        Activity login = screen();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(toast(fix, R.string.fix_pwd_suc));
        type(login, R.id.nameEdit, "13700000004");
        type(login, R.id.passwordET, "before4");
        click(login, R.id.signInBtn);
        // contains rather than equals, since the dialog wraps the server's message in the app's
        // own text.
        until(() -> hint().contains("wrong password"));
        type(login, R.id.passwordET, "after44");
        click(login, R.id.signInBtn);
        assertEquals(MainActivity.class, screen().getClass());
    }

    @Test
    public void nicknameIsRenamedFromTheAccountTab() throws Exception {
        CloudService.addAccount("13700000005", "secret5", "Eve");
        View tab = accountTab(signIn("13700000005", "secret5"));
        rename(tab, "Eve Stone");
        // Renaming is a server round trip, so the rename_suc toast is polled before the tab's name
        // label is checked.
        until(() -> toast(tab.getContext(), R.string.rename_suc));
        assertEquals("Eve Stone", ((TextView) tab.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void logOffReturnsToLogin() throws Exception {
        CloudService.addAccount("13700000006", "secret6", "Fay");
        View tab = accountTab(signIn("13700000006", "secret6"));
        tab.findViewById(R.id.menu_quit).performClick();
        // Log-off asks for confirmation in a dialog; only its yes button actually logs off.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(LoginActivity.class, screen().getClass());
        assertTrue(toast(tab.getContext(), R.string.logoff_suc));
    }

    @Test
    public void expiredSignInOverHttpShowsLogoutDialogThenLogin() throws Exception {
        CloudService.addAccount("13700000007", "secret7", "Gus");
        View tab = accountTab(signIn("13700000007", "secret7"));
        // After the service expires the sign-in, the next request, here the rename, is expected to
        // come back refused and raise the expiry dialog.
        CloudService.expire("13700000007");
        rename(tab, "Gus Two");
        until(() -> hint().equals("Your sign-in has expired"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(LoginActivity.class, screen().getClass());
    }

    @Test
    public void signInOnAnotherPhoneArrivesOverMqttAndLogsOut() throws Exception {
        CloudService.addAccount("13700000008", "secret8", "Hal");
        Screens.grant(true);
        // Polled up to about five seconds after grant(true); signIn would otherwise run before the
        // client is connected.
        until(AccountTest::mqttUp); // signing in then subscribes the user topic at once
        signIn("13700000008", "secret8");
        // A second sign-in for the same phone number, sent straight to the service with a
        // different phoneMac, stands for another phone; setDoOutput makes HttpURLConnection send a
        // POST with the form body below.
        HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty("smart.service") + "/app/account/signIn").openConnection();
        other.setDoOutput(true);
        try (OutputStream out = other.getOutputStream()) {
            out.write("phone=13700000008&pwd=secret8&phoneMac=other_phone".getBytes("UTF-8"));
        }
        assertEquals(200, other.getResponseCode());
        // Nothing here tells the app directly; the test expects the app to learn of the other
        // sign-in by itself and show this dialog.
        until(() -> hint().equals("Your account signed in on another phone"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(LoginActivity.class, screen().getClass());
    }

    @Test
    public void signInChecksPhoneAndPasswordLengthAndThePassword() throws Exception {
        CloudService.addAccount("13700000009", "secret9", "Ida");
        Activity login = login();
        // Ten digits: the phone_error toast is asserted right after the click with no polling, so
        // the length check runs on the click itself, before any request.
        type(login, R.id.nameEdit, "1370000000");
        type(login, R.id.passwordET, "secret9");
        click(login, R.id.signInBtn);
        assertTrue(toast(login, R.string.phone_error));
        type(login, R.id.nameEdit, "13700000009");
        // Five characters trip pwd_error in the same synchronous way.
        type(login, R.id.passwordET, "secre");
        click(login, R.id.signInBtn);
        assertTrue(toast(login, R.string.pwd_error));
        type(login, R.id.passwordET, "secret0");
        click(login, R.id.signInBtn);
        // Only a well-formed but wrong password reaches the service; its error code and message,
        // here 50002 and wrong password, are formatted into login_fail.
        until(() -> hint().equals(String.format(login.getString(R.string.login_fail), "code:50002,msg:wrong password")));
        assertNull(Screens.next());
    }

    @Test
    public void registerAndResetCheckTheRepeatAndTheCode() throws Exception {
        CloudService.addAccount("13700000010", "secret10", "Jo");
        Activity login = login();
        click(login, R.id.registerText);
        // The same wait register() needs after switching modes before the form fields are used.
        Screens.idle(700);
        type(login, R.id.nameEdit, "13700000011");
        type(login, R.id.edit_nick, "Kit");
        type(login, R.id.passwordET, "secret11");
        type(login, R.id.pwd_repeat, "secret12");
        click(login, R.id.signInBtn);
        assertTrue(toast(login, R.string.repeat_error));
        // A mismatched repeat clears the password field as well as showing repeat_error.
        assertEquals("", ((EditText) login.findViewById(R.id.passwordET)).getText().toString());
        type(login, R.id.passwordET, "secret11");
        type(login, R.id.pwd_repeat, "secret11");
        click(login, R.id.signInBtn);
        // An empty code field is refused locally with code_error before any request is sent.
        assertTrue(toast(login, R.string.code_error));
        type(login, R.id.codeET, "123456"); // no code was sent to this phone
        click(login, R.id.signInBtn);
        until(() -> hint().equals(String.format(login.getString(R.string.reg_fail), "code:50003,msg:wrong code")));

        // Built directly rather than opened from login; the reset screen needs no prior screen.
        Activity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        type(forget, R.id.nameEdit, "13700000010");
        type(forget, R.id.passwordET, "secret13");
        type(forget, R.id.pwd_repeat, "secret13");
        type(forget, R.id.codeET, "123456");
        click(forget, R.id.btn_confirm);
        until(() -> hint().equals(String.format(forget.getString(R.string.set_fail), "code:50003,msg:wrong code")));
        // A failed reset leaves the screen open so the user can retry.
        assertFalse(forget.isFinishing());
    }

    @Test
    public void changePasswordChecksTheNewAndTheOldPassword() throws Exception {
        CloudService.addAccount("13700000012", "secret12", "Lu");
        View tab = accountTab(signIn("13700000012", "secret12"));
        tab.findViewById(R.id.menu_fix).performClick();
        Activity fix = screen();
        type(fix, R.id.edit_old, "secret12");
        type(fix, R.id.passwordET, "secret12");
        type(fix, R.id.pwd_repeat, "secret12");
        click(fix, R.id.btn_confirm);
        // A new password equal to the old one is refused before the repeat is compared; a
        // mismatched repeat comes next, and only a wrong old password reaches the service, which
        // answers 50002.
        assertTrue(toast(fix, R.string.fix_pwd_error));
        type(fix, R.id.passwordET, "secret13");
        type(fix, R.id.pwd_repeat, "secret14");
        click(fix, R.id.btn_confirm);
        assertTrue(toast(fix, R.string.repeat_error));
        type(fix, R.id.edit_old, "secret99");
        type(fix, R.id.passwordET, "secret13");
        type(fix, R.id.pwd_repeat, "secret13");
        click(fix, R.id.btn_confirm);
        until(() -> hint().equals(String.format(fix.getString(R.string.fix_pwd_fail), "code:50002,msg:wrong password")));
        assertNull(Screens.next());
    }

    /** On the login screen: register mode, the SMS code and its countdown, then registration, back in login mode. */
    static void register(Activity login, String phone, String nick, String pwd) throws Exception {
        // The link switches the login screen into register mode; after 700 ms of looper time the
        // main button must read register.
        click(login, R.id.registerText);
        Screens.idle(700);
        assertEquals(login.getString(R.string.register), ((Button) login.findViewById(R.id.signInBtn)).getText().toString());
        type(login, R.id.nameEdit, phone);
        click(login, R.id.obtain);
        // The SMS code is only issued once send_suc shows, and lastCode below depends on that.
        until(() -> toast(login, R.string.send_suc));
        Button obtain = login.findViewById(R.id.obtain);
        assertFalse(obtain.isEnabled());
        Screens.idle(1000);
        // One second of looper time after sending, the disabled button must show obtain_wait
        // formatted with 58.
        assertEquals(String.format(login.getString(R.string.obtain_wait), 58), obtain.getText().toString());
        type(login, R.id.edit_nick, nick);
        type(login, R.id.passwordET, pwd);
        type(login, R.id.pwd_repeat, pwd);
        type(login, R.id.codeET, CloudService.lastCode(phone));
        click(login, R.id.signInBtn);
        until(() -> toast(login, R.string.reg_suc));
        // Lets the screen switch back to sign-in mode before the caller clicks the button again.
        Screens.idle(700);
    }

    /**
     * Permissions are granted first, and setup() takes the activity through create, start and
     * resume so its views are ready for type and click.
     */
    static Activity login() {
        Screens.grant(true);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Signs in on the login screen an account without a family and returns the home screen, under its add-family guide. */
    static Activity signIn(String phone, String pwd) throws Exception {
        Activity login = login();
        type(login, R.id.nameEdit, phone);
        type(login, R.id.passwordET, pwd);
        click(login, R.id.signInBtn);
        Activity home = screen();
        assertEquals(MainActivity.class, home.getClass());
        // The 600 ms gives home time to start the guide, which is then taken from Screens.next()
        // so that later screen() calls only see screens started after it.
        Screens.idle(600);
        assertEquals(FamilyGuideActivity.class, Screens.next().getClass());
        return home;
    }

    /** Opens the account tab on the home screen and returns its view. */
    static View accountTab(Activity home) {
        // The home screen's tab view is clicked, and after 100 ms the fragment shown in
        // content_frame is taken as the account tab.
        click(home, R.id.lyt_user);
        Screens.idle(100);
        // Returns the fragment's root view; views inside the tab are looked up from it, not from
        // the activity.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /**
     * Clicking the tab's user row opens the edit dialog, taken as the latest dialog; the check
     * button submits the typed nickname.
     */
    private static void rename(View tab, String nick) {
        tab.findViewById(R.id.lyt_user).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit)).setText(nick);
        edit.findViewById(R.id.check).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Only the most recent toast counts, so an older toast with this text no longer matches; with
     * no toast yet the latest text is null and the result is false.
     */
    static boolean toast(android.content.Context c, int id) {
        return c.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The message of the dialog shown last, if it is showing. */
    static String hint() {
        // Returns an empty string when there is no dialog, it is hidden or it has no msg view, so
        // until checks keep polling rather than failing on null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.msg) != null
                ? ((TextView) d.findViewById(R.id.msg)).getText().toString() : "";
    }

    /** Waits for the next screen the app starts. */
    static Activity screen() throws Exception {
        // Array holder because the lambda can only capture effectively final locals, yet must hand
        // the found activity back.
        Activity[] next = new Activity[1];
        until(() -> (next[0] = Screens.next()) != null);
        return next[0];
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the app's threads and the main looper run until the check holds, for at most 5 s. */
    static void until(Check check) throws Exception {
        boolean ok;
        for (int i = 0; !(ok = check.ok()) && i < 100; i++) {
            Thread.sleep(50);
            Screens.idle(50);
        }
        assertTrue(ok);
    }

    /**
     * CnetMqtt keeps its client in a private field, read by reflection from the getInstance(null)
     * instance; true only when a client exists and reports itself connected.
     */
    static boolean mqttUp() throws Exception {
        Field f = CnetMqtt.class.getDeclaredField("client");
        f.setAccessible(true);
        MqttClient c = (MqttClient) f.get(CnetMqtt.getInstance(null));
        return c != null && c.isConnected();
    }
}
