// Stand-in for the cloud service (https://service.example, https://plugins.example), WeChat's OAuth (https://api.weixin.qq.com) and the shop page (https://shop.example/store): an HTTP server on 127.0.0.1 keeping accounts, families and applications in memory.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves an in-memory API for accounts, families, invitations and files over an HTTP server on a
 * loopback port, along with token endpoints shaped like WeChat's OAuth. Each request first looks
 * up a fixed file by its raw path. Otherwise the query string and the form body are merged into
 * one parameter map and dispatched in route by "METHOD path", under the class lock that the public
 * setup methods also take. Failures become a JSON {code, msg} reply, still with HTTP status 200. A
 * sign-in replaces the account's token and, through the broker, publishes a notice on the topic of
 * the sign-in it replaced.
 */
public final class CloudService {
    private static String url;
    private static MqttClient mqtt;
    private static JSONObject release;
    private static final Random random = new Random();
    private static final Map<String, Account> accounts = new HashMap<>(); // by phone (a WeChat unionid for WeChat users)
    private static final Set<String> replaced = new HashSet<>(); // tokens a newer sign-in of their account replaced
    private static final Map<String, String> codes = new HashMap<>(), backups = new HashMap<>();
    private static final Map<String, String[]> weixin = new HashMap<>(); // "code:"/"token:" -> {unionid, nickname}
    private static final Map<String, Family> families = new LinkedHashMap<>();
    private static final List<JSONObject> applies = new ArrayList<>(); // {_id, familyId, type (1 invite, 2 apply), from, to}
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final JSONArray plugs = new JSONArray();

    private static final class Account { String phone, pwd, nick, token, topic; }

    private static final class Family {
        final String id = id().substring(0, 24);
        String name, admin;
        final List<String> users = new ArrayList<>();
        final JSONArray rooms = new JSONArray(), gates = new JSONArray(), cams = new JSONArray();
    }

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private CloudService() {}

    /** Starts the service once and returns its http:// address (service, plug-in list, WeChat OAuth and the shop page /shop alike). */
    public static synchronized String start() throws Exception {
        if (url != null) return url;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", CloudService::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        release("2.1.5", "", new byte[0]);
        files.put("/shop", "<html><head><title>Velvono Shop</title></head><body>Smart plugs, sensors, gateways</body></html>".getBytes(UTF_8));
        return url;
    }

    /** The code the last SMS to this phone carried, or null. */
    public static synchronized String lastCode(String phone) { return codes.get(phone); }

    /** A login code the WeChat app issues for this WeChat user. */
    public static synchronized String weixinCode(String unionid, String nickname) {
        String code = id();
        weixin.put("code:" + code, new String[]{unionid, nickname});
        return code;
    }

    /** The account's sign-in expires: its token now answers 50000. */
    public static synchronized void expire(String phone) { accounts.get(phone).token = null; }

    /** A registered account, as if signed up. */
    public static synchronized void addAccount(String phone, String pwd, String nick) {
        Account a = new Account();
        a.phone = phone;
        a.pwd = pwd;
        a.nick = nick;
        accounts.put(phone, a);
    }

    /** A new family with this account as its admin; returns its id. */
    public static synchronized String addFamily(String admin, String name) {
        Family f = new Family();
        f.name = name;
        f.admin = admin;
        f.users.add(admin);
        families.put(f.id, f);
        return f.id;
    }

    public static synchronized void addMember(String familyId, String phone) { families.get(familyId).users.add(phone); }

    public static synchronized void addGateway(String familyId, String name, String mac) throws JSONException {
        families.get(familyId).gates.put(new JSONObject().put("name", name).put("mac", mac.toUpperCase()));
    }

    /** A sign-in an earlier run left on a phone: the account, admin of a family holding the given rooms, gateways and
     * cameras; returns the sign-in reply (token, family array) the app saved. */
    public static synchronized JSONObject signedIn(String phone, String nick, String topic, JSONObject saved) throws Exception {
        addAccount(phone, "secret", nick);
        Family f = families.get(addFamily(phone, saved.getString("name")));
        for (int i = 0; i < saved.getJSONArray("room").length(); i++) f.rooms.put(saved.getJSONArray("room").get(i));
        for (int i = 0; i < saved.getJSONArray("gateway").length(); i++) f.gates.put(saved.getJSONArray("gateway").get(i));
        for (int i = 0; i < saved.getJSONArray("camera").length(); i++) f.cams.put(saved.getJSONArray("camera").get(i));
        Account a = accounts.get(phone);
        a.token = id();
        a.topic = topic;
        return new JSONObject().put("token", a.token).put("family", families(phone));
    }

    /** A room {name, list:[{mac, deviceId}]} of the family. */
    public static synchronized void addRoom(String familyId, JSONObject room) { families.get(familyId).rooms.put(room); }

    /** The family object as its admin receives it. */
    public static synchronized JSONObject family(String familyId) throws JSONException {
        Family f = families.get(familyId);
        return new JSONObject(f(f, f.admin).toString());
    }

    /** Makes this the newest app version; its APK is served by this server. */
    public static synchronized void release(String ver, String content, byte[] apk) throws Exception {
        String path = "/web/apk/smart_home_" + ver + ".apk";
        files.put(path, apk);
        release = new JSONObject().put("code", 0).put("ver_code", ver).put("content", content).put("md5", md5(apk)).put("url", url + path);
    }

    /** Adds a gateway plug-in to web/plug/getAll (reset > 0: the gateway reboots after its update); its file is served by this server. */
    public static synchronized void addPlug(String name, String version, byte[] file, int reset) throws Exception {
        String path = "/web/plug/" + name + "_" + version;
        files.put(path, file);
        plugs.put(new JSONObject().put("_id", id()).put("name", name).put("nickname", name).put("type", 1)
                .put("version", version).put("content", "").put("md5", md5(file)).put("reset", reset).put("boot", 0)
                .put("url", url + path).put("install_cmd", ""));
    }

    /** The gateway's Zigbee backup as it uploaded it. */
    public static synchronized void backup(String mac, byte[] file) throws Exception { backups.put(mac.toUpperCase(), md5(file)); }

    /** Publishes on a topic through the broker, as the service does on user topics. */
    public static synchronized void publish(String topic, JSONObject msg) throws Exception {
        if (topic == null) return;
        if (mqtt == null) {
            mqtt = new MqttClient(Broker.start(), "cloud-service-" + url.hashCode(), new MemoryPersistence());
            mqtt.connect();
        }
        mqtt.publish(topic, new MqttMessage(msg.toString().getBytes(UTF_8)));
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        byte[] body;
        synchronized (CloudService.class) {
            body = files.get(path);
            if (body == null) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new HashMap<>());
                form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
                try {
                    body = route(ex.getRequestMethod() + " " + path, p, ex.getRequestHeaders().getFirst("Authorization"))
                            .toString().getBytes(UTF_8);
                } catch (Exception e) {
                    int code = e instanceof Fail ? ((Fail) e).code : 500;
                    String msg = e instanceof Fail ? e.getMessage() : e.toString();
                    body = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}").getBytes(UTF_8);
                }
            }
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static JSONObject route(String call, Map<String, String> p, String token) throws Exception {
        JSONObject ok = new JSONObject().put("code", 0);
        boolean open = call.matches("POST /app/account/(createNumber|signUp|signIn|signInWeixin)|PUT /app/account/resetPwd|GET /(sns|web)/.*");
        Account me = open ? null : user(token);
        if (call.startsWith("GET /web/gateway/md5/")) {
            String md5 = backups.get(call.substring(21).toUpperCase());
            check(md5 != null, 50040, "this gateway has no backup");
            return ok.put("md5", md5);
        }
        switch (call) {
            case "POST /app/account/createNumber": {
                String phone = need(p, "phone");
                boolean known = accounts.containsKey(phone);
                check(known == "1".equals(p.get("force")), known ? 50004 : 50001, known ? "this phone is already registered" : "no account has this phone");
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok;
            }
            case "POST /app/account/signUp": {
                String phone = need(p, "phone");
                check(!accounts.containsKey(phone), 50004, "this phone is already registered");
                checkCode(phone, p);
                addAccount(phone, pwd(need(p, "pwd"), p.get("pwd2")), need(p, "nickname"));
                codes.remove(phone);
                return ok;
            }
            case "POST /app/account/signInWeixin":
                if (!accounts.containsKey(need(p, "phone"))) addAccount(p.get("phone"), need(p, "pwd"), need(p, "nickname"));
                // then signs in as with a phone
            case "POST /app/account/signIn": {
                Account a = accounts.get(need(p, "phone"));
                check(a != null, 50001, "no account has this phone");
                check(a.pwd.equals(p.get("pwd")), 50002, "wrong password");
                if (a.token != null) {
                    replaced.add(a.token);
                    publish(a.topic, new JSONObject().put("code", 50011).put("msg", "Your account signed in on another phone"));
                }
                a.token = id();
                a.topic = a.phone + "/" + need(p, "phoneMac");
                return ok.put("nickname", a.nick).put("token", a.token).put("message", unread(a.phone)).put("family", families(a.phone));
            }
            case "POST /app/account/signOut":
                me.token = me.topic = null;
                return ok;
            case "PUT /app/account/changePwd":
                check(me.pwd.equals(p.get("oldPwd")), 50002, "wrong password");
                me.pwd = pwd(need(p, "newPwd"), p.get("newPwd2"));
                me.token = me.topic = null;
                return ok;
            case "PUT /app/account/resetPwd": {
                Account a = accounts.get(need(p, "phone"));
                check(a != null, 50001, "no account has this phone");
                checkCode(a.phone, p);
                a.pwd = pwd(need(p, "pwd"), p.get("pwd"));
                codes.remove(a.phone);
                return ok;
            }
            case "PUT /app/account/rename":
                me.nick = need(p, "newName");
                return ok;
            // WeChat's real endpoint also requires appid, secret and grant_type, and its reply
            // carries a refresh_token. This stub reads only the code, ignores the other parameters
            // and returns no refresh_token.
            case "GET /sns/oauth2/access_token": {
                String[] who = weixin.remove("code:" + p.get("code"));
                if (who == null) return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
                String at = id();
                weixin.put("token:" + at, who);
                return new JSONObject().put("access_token", at).put("expires_in", 7200).put("openid", "o" + who[0])
                        .put("scope", "snsapi_userinfo").put("unionid", who[0]);
            }
            // WeChat's real endpoint also takes an openid and returns more profile fields. This
            // stub ignores openid and answers only with openid, nickname and unionid.
            case "GET /sns/userinfo": {
                String[] who = weixin.get("token:" + p.get("access_token"));
                if (who == null) return new JSONObject().put("errcode", 40014).put("errmsg", "invalid access_token");
                return new JSONObject().put("openid", "o" + who[0]).put("nickname", who[1]).put("unionid", who[0]);
            }
            case "GET /web/apk/getVersion":
                return release;
            case "GET /web/plug/getAll":
                return ok.put("data", plugs);
            case "POST /app/family/add":
                return ok.put("newFamily", f(families.get(addFamily(me.phone, need(p, "name"))), me.phone));
            case "GET /app/family/findFamily": {
                Family f = families.get(p.get("familyId"));
                JSONArray data = new JSONArray();
                if (f != null) data.put(new JSONObject().put("_id", f.id).put("adminName", accounts.get(f.admin).nick)
                        .put("adminPhone", f.admin).put("familyName", f.name));
                return ok.put("data", data);
            }
            case "GET /app/family/all":
                return ok.put("nickname", me.nick).put("message", unread(me.phone)).put("data", families(me.phone));
            case "PUT /app/family/renameFamily":
                admin(me, family(me, p)).name = need(p, "newName");
                return ok;
            case "DELETE /app/family/removeUser": {
                Family f = admin(me, family(me, p));
                check(!me.phone.equals(p.get("phone")) && f.users.contains(p.get("phone")), 50023, "not a member of this family");
                leave(f, p.get("phone"));
                return ok;
            }
            case "POST /app/family/exit":
                leave(family(me, p), me.phone);
                return ok;
            case "POST /app/family/changeAdmin": {
                Family f = admin(me, family(me, p));
                check(f.users.contains(p.get("phone")), 50023, "not a member of this family");
                f.admin = p.get("phone");
                return ok;
            }
            case "POST /app/apply/join": {
                Family f = families.get(p.get("familyId"));
                check(f != null, 50021, "no such family");
                check(!f.users.contains(me.phone), 50024, "already a member of this family");
                apply(f, 2, me.phone, f.admin);
                return ok;
            }
            case "POST /app/apply/invite": {
                Family f = family(me, p);
                check(accounts.containsKey(p.get("phone")), 50001, "no account has this phone");
                check(!f.users.contains(p.get("phone")), 50024, "already a member of this family");
                apply(f, 1, me.phone, p.get("phone"));
                return ok;
            }
            case "GET /app/apply/list": {
                JSONArray data = new JSONArray();
                for (JSONObject a : applies) {
                    if (!a.getString("to").equals(me.phone)) continue;
                    Account from = accounts.get(a.getString("from"));
                    data.put(new JSONObject().put("_id", a.get("_id")).put("family", families.get(a.getString("familyId")).name)
                            .put("type", a.get("type")).put("from", new JSONObject().put("phone", from.phone).put("nickname", from.nick)));
                }
                return ok.put("data", data);
            }
            case "PUT /app/apply/bearing": {
                JSONObject a = null;
                for (JSONObject x : applies) if (x.getString("_id").equals(p.get("applyId")) && x.getString("to").equals(me.phone)) a = x;
                check(a != null, 51000, "this message was already dealt with");
                applies.remove(a);
                Family f = families.get(a.getString("familyId"));
                String joiner = a.getString(a.getInt("type") == 1 ? "to" : "from");
                if ("1".equals(p.get("type")) && !f.users.contains(joiner)) f.users.add(joiner);
                return ok;
            }
            case "POST /app/room/add": {
                Family f = family(me, p);
                check(find(f.rooms, "name", need(p, "name")) < 0, 50030, "a room has this name");
                f.rooms.put(new JSONObject().put("name", p.get("name")).put("list", new JSONArray()));
                return ok;
            }
            case "DELETE /app/room/remove": {
                Family f = family(me, p);
                f.rooms.remove(room(f, p.get("name")));
                return ok;
            }
            case "PUT /app/room/update": {
                Family f = family(me, p);
                check(find(f.rooms, "name", need(p, "newName")) < 0, 50030, "a room has this name");
                f.rooms.getJSONObject(room(f, p.get("oldName"))).put("name", p.get("newName"));
                return ok;
            }
            case "POST /app/room/bindDevice": {
                Family f = family(me, p);
                int r = room(f, p.get("roomName"));
                for (int i = 0; i < f.rooms.length(); i++) {
                    JSONArray list = f.rooms.getJSONObject(i).getJSONArray("list");
                    for (int j = list.length() - 1; j >= 0; j--) {
                        JSONObject d = list.getJSONObject(j);
                        if (d.getString("mac").equalsIgnoreCase(p.get("mac")) && d.getString("deviceId").equals(p.get("deviceId"))) list.remove(j);
                    }
                }
                f.rooms.getJSONObject(r).getJSONArray("list").put(new JSONObject().put("mac", need(p, "mac")).put("deviceId", need(p, "deviceId")));
                return ok;
            }
            case "POST /app/family/bindGateway": {
                Family f = admin(me, family(me, p));
                String mac = need(p, "mac").toUpperCase();
                Family holder = holder(mac);
                if (holder != null) return new JSONObject().put("code", 50039).put("msg", "this gateway belongs to a family").put("family_id", holder.id);
                f.gates.put(new JSONObject().put("name", need(p, "name")).put("mac", mac));
                return ok;
            }
            case "DELETE /app/family/unbindGateway": {
                Family f = admin(me, holder(need(p, "mac").toUpperCase()));
                f.gates.remove(find(f.gates, "mac", p.get("mac").toUpperCase()));
                return ok;
            }
            case "PUT /app/family/renameGateway": {
                Family f = admin(me, holder(need(p, "mac").toUpperCase()));
                f.gates.getJSONObject(find(f.gates, "mac", p.get("mac").toUpperCase())).put("name", need(p, "newName"));
                return ok;
            }
            case "POST /app/family/addCamera": {
                Family f = admin(me, family(me, p));
                check(find(f.cams, "cam_id", need(p, "cam_id")) < 0, 50033, "this camera is in the family");
                f.cams.put(new JSONObject().put("cam_id", p.get("cam_id")).put("cam_name", need(p, "cam_name")).put("arg", need(p, "arg")));
                return ok;
            }
            case "DELETE /app/family/deleteCamera": {
                Family f = admin(me, family(me, p));
                f.cams.remove(camera(f, p.get("cam_id")));
                return ok;
            }
            case "PUT /app/family/updateCamera": {
                Family f = admin(me, family(me, p));
                f.cams.getJSONObject(camera(f, p.get("cam_id"))).put("cam_name", need(p, "cam_name"));
                return ok;
            }
            default:
                throw new Fail(404, "no such call: " + call);
        }
    }

    private static Account user(String token) {
        for (Account a : accounts.values()) if (a.token != null && a.token.equals(token)) return a;
        throw replaced.contains(token) ? new Fail(50011, "Your account signed in on another phone")
                : new Fail(50000, "Your sign-in has expired");
    }

    /** The family named by familyId, which the user must belong to. */
    private static Family family(Account me, Map<String, String> p) {
        Family f = families.get(p.get("familyId"));
        check(f != null, 50021, "no such family");
        check(f.users.contains(me.phone), 50022, "you are not a member of this family");
        return f;
    }

    private static Family admin(Account me, Family f) {
        check(f != null, 50032, "no family has this gateway");
        check(me.phone.equals(f.admin), 50020, "only the family's admin can do this");
        return f;
    }

    private static Family holder(String mac) throws JSONException {
        for (Family f : families.values()) if (find(f.gates, "mac", mac) >= 0) return f;
        return null;
    }

    private static void leave(Family f, String phone) {
        f.users.remove(phone);
        if (f.users.isEmpty()) {
            families.remove(f.id);
            applies.removeIf(a -> f.id.equals(a.optString("familyId")));
        } else if (phone.equals(f.admin)) {
            f.admin = f.users.get(0);
        }
    }

    private static void apply(Family f, int type, String from, String to) throws Exception {
        applies.add(new JSONObject().put("_id", id()).put("familyId", f.id).put("type", type).put("from", from).put("to", to));
        publish(accounts.get(to).topic, new JSONObject().put("code", 1).put("message", unread(to)));
    }

    private static int unread(String phone) throws JSONException {
        int n = 0;
        for (JSONObject a : applies) if (a.getString("to").equals(phone)) n++;
        return n;
    }

    private static JSONArray families(String phone) throws JSONException {
        JSONArray all = new JSONArray();
        for (Family f : families.values()) if (f.users.contains(phone)) all.put(f(f, phone));
        return all;
    }

    /** The family object F as this member receives it. */
    private static JSONObject f(Family f, String phone) throws JSONException {
        JSONArray users = new JSONArray();
        for (String u : f.users) users.put(new JSONObject().put("nickname", accounts.get(u).nick).put("phone", u).put("isAdmin", u.equals(f.admin) ? 9 : 0));
        return new JSONObject().put("_id", f.id).put("name", f.name).put("isAdmin", phone.equals(f.admin) ? 9 : 0)
                .put("user", users).put("room", f.rooms).put("gateway", f.gates).put("camera", f.cams);
    }

    private static int room(Family f, String name) throws JSONException {
        int i = find(f.rooms, "name", name);
        check(i >= 0, 50031, "no such room");
        return i;
    }

    private static int camera(Family f, String id) throws JSONException {
        int i = find(f.cams, "cam_id", id);
        check(i >= 0, 50034, "no such camera");
        return i;
    }

    private static int find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString(key).equals(value)) return i;
        return -1;
    }

    private static void checkCode(String phone, Map<String, String> p) {
        check(p.get("code") != null && p.get("code").equals(codes.get(phone)), 50003, "wrong code");
    }

    private static String pwd(String pwd, String again) {
        check(pwd.length() >= 6, 50005, "the password needs at least 6 characters");
        check(pwd.equals(again), 50005, "the passwords differ");
        return pwd;
    }

    private static String need(Map<String, String> p, String key) {
        check(p.get(key) != null && !p.get(key).isEmpty(), 50006, "missing " + key);
        return p.get(key);
    }

    private static void check(boolean ok, int code, String msg) {
        if (!ok) throw new Fail(code, msg);
    }

    private static Map<String, String> form(String s, Map<String, String> into) {
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
            }
        }
        return into;
    }

    private static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private static String id() { return UUID.randomUUID().toString().replace("-", ""); }
}
