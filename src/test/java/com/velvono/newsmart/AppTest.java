/*
 * Robolectric tests drive the app's update, language, about, scanner, Wi-Fi join, web page and
 * WeChat flows through its screens, reusing AccountTest's helpers and the CloudService and
 * WeChatApp hosts. Where Android would act outside the app, the helpers act in its place.
 * runService builds the service the app started, scanner fires the preview surface callbacks, scan
 * posts a decode result, joinEnabled reports the network the app enabled as joined, and onBridge
 * calls the page bridge on its own thread. After each test the published release is reset before
 * Screens.newProcess(), so a new release seeded by one test does not carry into the next.
 */
package com.velvono.newsmart;

import static com.velvono.newsmart.AccountTest.accountTab;
import static com.velvono.newsmart.AccountTest.click;
import static com.velvono.newsmart.AccountTest.hint;
import static com.velvono.newsmart.AccountTest.screen;
import static com.velvono.newsmart.AccountTest.toast;
import static com.velvono.newsmart.AccountTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velvono.newsmart.activity.AboutActivity;
import com.velvono.newsmart.activity.CaptureActivity;
import com.velvono.newsmart.activity.LanguageActivity;
import com.velvono.newsmart.activity.MainActivity;
import com.velvono.newsmart.activity.ResultActivity;
import com.velvono.newsmart.activity.UpdateActivity;
import com.velvono.newsmart.activity.WebActivity;
import com.velvono.newsmart.activity.WifiCnetActivity;
import com.velvono.newsmart.data.AppItem;
import com.velvono.newsmart.utils.JSCallBack;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.wxapi.WXEntryActivity;

import host.CloudService;
import host.WeChatApp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Update, language, about, scan results, Wi-Fi join, web page and shop, WeChat login and share, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @BeforeClass
    public static void hosts() throws Exception {
        Screens.hosts();
    }

    @After
    public void endProcess() throws Exception {
        // Publishes the app's own version with empty notes and no file; by the needUpdate rules
        // tested below an equal version yields -1, so later launches find no update.
        CloudService.release(BuildConfig.VERSION_NAME, "", new byte[0]);
        Screens.newProcess();
    }

    @Test
    public void updateAtStartDownloadsTheApkWithProgressChecksItAndHandsItToTheInstaller() throws Exception {
        // 400 000 seeded random bytes, large enough for the download to report progress between 0
        // and 100.
        byte[] apk = apk(400_000);
        CloudService.release("2.1.6", "Faster scenes", apk);
        // The downloaded file goes to external storage, where the last assertion reads it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.grant(true);
        Screens.launch();
        Screens.idle(500);
        // Robolectric does not run started services by itself, so the service the launch started
        // is created and started here before the update screen can appear.
        runService();
        Activity update = screenOf(UpdateActivity.class);
        assertTrue(toast(update, R.string.check_suc));
        assertEquals(update.getString(R.string.new_version, "2.1.6"), text(update, R.id.txt_version));
        assertEquals("Faster scenes", text(update, R.id.txt_content));
        CircularProgressButton start = update.findViewById(R.id.start);
        synchronized (Looper.getMainLooper().getQueue()) { // holds the download thread at its first post: the progress shows before the end
            start.performClick();
            Screens.idle(0);
            assertTrue(start.getProgress() > 0 && start.getProgress() < 100);
        }
        // The download finishes on its own thread, so the down_suc hint is polled; progress must
        // then read exactly 100.
        until(() -> text(update, R.id.txt_hint).equals(update.getString(R.string.down_suc)));
        assertEquals(100, start.getProgress());

        // Clicking the finished button hands the file to the installer; started() skips any other
        // activity intents the app launched.
        start.performClick();
        Intent install = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is offered through a content URI rather than a file path, with read permission
        // granted to the installer, and the bytes on disk must equal the bytes served.
        assertEquals("content://com.velvono.newsmart.fileprovider/external/smart_home.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "smart_home.apk").toPath()));
    }

    @Test
    public void aboutShowsTheVersionAndItsCheckFindsAForcedUpdateThatCantBeSkipped() throws Exception {
        // Against the 2.1.5 case below, a major version ahead yields 0, the forced case, so back
        // must not close the update screen.
        CloudService.release("3.0.0", "Required", apk(1000));
        accountTab(home("13300000002")).findViewById(R.id.menu_about).performClick();
        Activity about = screen();
        assertEquals(AboutActivity.class, about.getClass());
        assertEquals(about.getString(R.string.version, BuildConfig.VERSION_NAME), text(about, R.id.txt_ver));
        click(about, R.id.menu_update);
        runService();
        Activity update = screenOf(UpdateActivity.class);
        update.onBackPressed();
        assertTrue(toast(update, R.string.force_update));
        assertFalse(update.isFinishing());
    }

    @Test
    public void languageSwitchBringsTheScreensBackInEnglish() throws Exception {
        Activity home = home("13300000003");
        // The home screen first shows the Chinese label that must be gone after the switch.
        assertTrue(Screens.texts(home).contains("我的"));
        accountTab(home).findViewById(R.id.menu_set).performClick();
        Activity lng = screen();
        assertEquals(LanguageActivity.class, lng.getClass());
        ListView list = lng.findViewById(R.id.listView);
        // Picks the second entry of the language list; saving restarts MainActivity, whose texts
        // must then be English.
        shadowOf(list).performItemClick(1);
        click(lng, R.id.saveBtn);
        Activity again = screen();
        assertEquals(MainActivity.class, again.getClass());
        String shown = Screens.texts(again);
        assertTrue(shown, shown.contains("Me") && shown.contains("Shop") && !shown.contains("我的"));
    }

    @Test
    public void scannedWifiCodeOpensTheWifiScreenWhichJoinsThatNetwork() throws Exception {
        // The standard Wi-Fi QR payload: S gives the SSID, T the security type and P the key.
        scan(scanner(), "WIFI:S:Lake Net;T:WPA;P:lake1234;;");
        Activity wifi = screen();
        assertEquals(WifiCnetActivity.class, wifi.getClass());
        assertEquals("Lake Net", text(wifi, R.id.txt_ssid));
        click(wifi, R.id.start);
        Screens.idle(100);
        // Both values come back in double quotes, as WifiConfiguration stores SSID and
        // preSharedKey.
        assertEquals("\"Lake Net\" \"lake1234\"", joinEnabled());
        // The app's connect_suc hint follows the network state broadcast that joinEnabled sends.
        until(() -> text(wifi, R.id.txt_hint).equals(wifi.getString(R.string.connect_suc)));
        assertEquals(100, ((CircularProgressButton) wifi.findViewById(R.id.start)).getProgress());
    }

    @Test
    public void scannedTextIsShownAndAScannedWebAddressOpensThatPage() throws Exception {
        CaptureActivity capture = scanner();
        scan(capture, "Gateway serial 7E45-D013");
        Activity result = screen();
        assertEquals(ResultActivity.class, result.getClass());
        assertEquals("Gateway serial 7E45-D013", text(result, R.id.txt_result));
        // Plain text opens the result screen and leaves the scanner running; the web address below
        // opens WebActivity and finishes the scanner.
        assertFalse(capture.isFinishing());

        String page = System.getProperty("smart.shop");
        scan(capture, page);
        Activity web = screen();
        assertEquals(WebActivity.class, web.getClass());
        assertTrue(capture.isFinishing());
        // The page is loaded with a smart_time query parameter appended, so only the prefix is
        // compared.
        assertTrue(shadowOf(webView(web)).getLastLoadedUrl().startsWith(page + "?smart_time="));
    }

    @Test
    public void pageBridgeJoinsTheNetworkItNamesThenClosesThePageWithItsMessage() throws Exception {
        // grant returns the Application, used here as the intent's context.
        Application app = Screens.grant(true);
        Activity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", System.getProperty("smart.shop"))).setup().get();
        // The object the page reaches under the name smart is the JSCallBack the activity
        // registered on its web view.
        JSCallBack smart = (JSCallBack) shadowOf(webView(web)).getJavascriptInterface("smart");
        Field first = HintDialog.class.getDeclaredField("toast"); // this process has shown no toast yet
        first.setAccessible(true);
        first.set(null, null);
        // The bridge asks the app to join the named network; the 100 ms idle lets the work it
        // posts to the main looper run before the enabled network is read.
        onBridge(() -> smart.startCnetWifi("Cfg-AP", "cfg12345"));
        Screens.idle(100);
        assertEquals("\"Cfg-AP\" \"cfg12345\"", joinEnabled());
        // configSuc must both finish the page and leave wifi_config_suc as the latest toast.
        onBridge(smart::configSuc);
        Screens.idle(100);
        assertTrue(web.isFinishing());
        assertTrue(toast(web, R.string.wifi_config_suc));
    }

    @Test
    public void shopTabLoadsTheShopPage() throws Exception {
        Activity home = home("13300000007");
        click(home, R.id.lyt_shop);
        Screens.idle(100);
        WebView view = webView(home);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("smart.shop") + "?smart_time="));
        // Robolectric's web view does not fetch pages, so the test fetches the page itself, fires
        // the load callbacks and passes the title to the chrome client. In the regex, (?s) lets
        // the dot match newlines, and for a page like <html><title>Velvono Shop</title></html> it
        // returns Velvono Shop, the text the title bar must show.
        String page = get(url); // what the web view gets from that address
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.getWebChromeClient().onReceivedTitle(view, page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        assertEquals("Velvono Shop", text(home, R.id.titleText));
    }

    @Test
    public void weChatLoginSignsInTheWeChatUserWhoSharesTheAppToBothScenes() throws Exception {
        // WeChatApp stands in for the WeChat app; login answers the request the wx_login button
        // sent.
        WeChatApp.install();
        Activity login = AccountTest.login();
        click(login, R.id.wx_login);
        WeChatApp.login("wx-union-1", "Wei");
        // The app first starts WXEntryActivity, then home from it.
        assertEquals(WXEntryActivity.class, screen().getClass());
        Activity home = screen();
        assertEquals(MainActivity.class, home.getClass());
        Screens.idle(600);
        Screens.next(); // the add-family guide
        View tab = accountTab(home);
        assertEquals("Wei", text(tab, R.id.name));
        // A WeChat account has no password here, so the change-password row is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.menu_fix).getVisibility());

        tab.findViewById(R.id.app_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.lyt_wx).performClick();
        assertFalse(share.isShowing());
        // WeChatApp.share returns the shared title and scene; lyt_wx must give scene 0 and
        // lyt_friends scene 1.
        assertArrayEquals(new Object[]{home.getString(R.string.app_name), 0}, WeChatApp.share());
        tab.findViewById(R.id.app_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_friends).performClick();
        assertArrayEquals(new Object[]{home.getString(R.string.app_name), 1}, WeChatApp.share());
    }

    @Test
    public void weChatRefusalLeavesTheUserOnLogin() throws Exception {
        WeChatApp.install();
        Activity login = AccountTest.login();
        click(login, R.id.wx_login);
        WeChatApp.refuse();
        assertEquals(WXEntryActivity.class, screen().getClass());
        assertTrue(toast(login, R.string.wx_login_error));
        // After a refusal only the wx_login_error toast shows, and 1.5 s later no screen has been
        // started.
        Screens.idle(1500);
        assertNull(Screens.next());
    }

    @Test
    public void needUpdateTellsNoneOptionalOrForced() throws Exception {
        // Compared against 2.1.5: lower or equal yields -1, a higher third part yields 2
        // (optional), and a higher first or second part yields 0 (forced), including the two-part
        // 2.2.
        assertEquals(-1, release("2.0.9").needUpdate("2.1.5"));
        assertEquals(-1, release("2.1.4").needUpdate("2.1.5"));
        assertEquals(-1, release("2.1.5").needUpdate("2.1.5"));
        assertEquals(2, release("2.1.6").needUpdate("2.1.5"));
        assertEquals(0, release("3.0.0").needUpdate("2.1.5"));
        assertEquals(0, release("2.2").needUpdate("2.1.5"));
    }

    @Test
    public void apkThatFailsItsMd5IsRefusedAndAnOptionalUpdateCanBeSkipped() throws Exception {
        CloudService.release("2.1.7", "", apk(50_000));
        // The version info, md5 included, is fetched over HTTP and parsed into AppItem while the
        // 50 000-byte file is published.
        AppItem checked = new AppItem(new JSONObject(get(System.getProperty("smart.service") + "/web/apk/getVersion")));
        // Swapping in a 60 000-byte file after the check means the download no longer matches the
        // checked md5.
        CloudService.release("2.1.7", "", apk(60_000)); // the file changed after the check
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = Screens.grant(true);
        Activity update = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra("app", checked)).setup().get();
        CircularProgressButton start = update.findViewById(R.id.start);
        start.performClick();
        String failed = update.getString(R.string.down_fail, "code:-3,msg:" + update.getString(R.string.md5_error));
        // The failure is reported as down_fail with code -3 and md5_error, and progress is set to
        // -1.
        until(() -> text(update, R.id.txt_hint).equals(failed));
        assertEquals(-1, start.getProgress());
        start.performClick();
        // Clicking the failed button resets progress to 0 and starts no installer.
        assertEquals(0, start.getProgress());
        assertNull(started(Intent.ACTION_VIEW));

        // For an optional update, back asks for confirmation with cancel_update; yes closes the
        // screen.
        update.onBackPressed();
        assertEquals(update.getString(R.string.cancel_update), hint());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(update.isFinishing());
    }

    /** Signs in a new account on the login screen and returns home, under its add-family guide. */
    private static Activity home(String phone) throws Exception {
        CloudService.addAccount(phone, "secret1", "Ray");
        return AccountTest.signIn(phone, "secret1");
    }

    private static byte[] apk(int size) {
        byte[] b = new byte[size];
        // Seeding with the size makes the content depend only on the size, so equal sizes give
        // equal bytes and the 50 000 and 60 000 files differ.
        new Random(size).nextBytes(b);
        return b;
    }

    private static AppItem release(String ver) throws Exception {
        // Only ver_code varies between calls; the other keys are present with empty strings.
        return new AppItem(new JSONObject().put("ver_code", ver).put("content", "").put("md5", "").put("url", ""));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response and decodes it as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Runs the SmartService the app started, as Android would (the camera plug-in's service it binds is not ours). */
    static void runService() throws Exception {
        Intent[] i = new Intent[1];
        until(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && i[0].getComponent().getClassName().equals(SmartService.class.getName()));
        Robolectric.buildService(SmartService.class, i[0]).create().startCommand(0, 1);
    }

    /** Waits for the app to start a screen of this class, building the ones it started before. */
    static Activity screenOf(Class<? extends Activity> c) throws Exception {
        Activity[] next = new Activity[1];
        until(() -> (next[0] = Screens.next()) != null && next[0].getClass() == c);
        return next[0];
    }

    /** The next activity intent with this action the app started (to other apps), or null. */
    private static Intent started(String action) {
        // Drains the started-activity queue until an intent with this action appears, discarding
        // the others; returns null once the queue is empty.
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !action.equals(i.getAction()));
        return i;
    }

    /** The scanner with its camera open, as when its preview surface appears. */
    private static CaptureActivity scanner() {
        // Robolectric never creates the preview surface, so surfaceCreated is called on every
        // callback registered on the fake holder, which opens the camera as on a device.
        Screens.grant(true);
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) c.findViewById(R.id.capture_preview)).getHolder();
        for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) c.findViewById(R.id.capture_preview)).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return c;
    }

    /** The decoder found this text in a camera frame. */
    private static void scan(CaptureActivity c, String text) {
        // Delivers what a decode thread would: a decode_succeeded message to the capture handler,
        // carrying a QR_CODE Result with no raw bytes or points; idle(0) lets the handler run it.
        Message.obtain(c.getHandler(), R.id.decode_succeeded, new Result(text, null, null, BarcodeFormat.QR_CODE)).sendToTarget();
        Screens.idle(0);
    }

    private static WebView webView(Activity a) {
        // The web view is found by type from the window's decor view, since it may sit inside
        // fragments or nested layouts.
        return find((ViewGroup) a.getWindow().getDecorView(), WebView.class);
    }

    private static <T extends View> T find(ViewGroup g, Class<T> c) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (c.isInstance(v)) return c.cast(v);
            // Depth-first in child order: the first match, including one inside a nested group,
            // wins. A matching subtree is searched twice, once to test and once to return.
            if (v instanceof ViewGroup && find((ViewGroup) v, c) != null) return find((ViewGroup) v, c);
        }
        return null;
    }

    /** Calls the page's bridge on a thread of its own, as the web view's JavaBridge thread does. */
    private static void onBridge(Runnable call) throws Exception {
        // An exception thrown on the other thread would not fail the test, so it is kept here and
        // rethrown as an AssertionError once join returns.
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        if (failed[0] != null) throw new AssertionError("the bridge call failed", failed[0]);
    }

    /**
     * The phone's Wi-Fi joins the network the app enabled last, as Android would, and tells the app;
     * returns that network's SSID and key as the app configured them.
     */
    private static String joinEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // first is the id of the last network the app enabled; the matching configured network
        // supplies the SSID and key, so the app must have added it first.
        int id = shadowOf(wm).getLastEnabledNetwork().first;
        WifiConfiguration net = null;
        for (WifiConfiguration c : wm.getConfiguredNetworks()) if (c.networkId == id) net = c;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(net.SSID);
        shadowOf(info).setNetworkId(id);
        // A fixed private address and an empty DhcpInfo complete the connection info the app can
        // read.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 8, 20}));
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setDhcpInfo(new DhcpInfo());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is also marked connected in ConnectivityManager, so the broadcast below reports a
        // consistent state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network state broadcast tells the app's receivers; 100 ms of looper time lets them
        // handle it.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Screens.idle(100);
        // SSID and key joined by one space, both still quoted as configured.
        return net.SSID + " " + net.preSharedKey;
    }
}
