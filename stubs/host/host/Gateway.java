// Stand-in for the ZigBee gateway: keeps its devices and scenes, answers over MQTT (7e45d013/<mac>/in/write → out/read)
// and over the LAN link (127.0.0.1:12340: a 0x01 byte, then JSON XOR-ed with the lower-case MAC).
package host;

import cn.jpush.android.api.JPushInterface;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simulates a gateway that holds device, scene and plug-in lists and is reached two ways: by MQTT
 * messages on its own write topic, or through a shared loopback TCP listener on port 12340.
 * Commands from both paths go through the synchronized handle, which records each one in heard and
 * answers through a Reply bound to the channel it arrived on. A LAN link is matched to a gateway
 * by XOR-ing the two bytes after the leading 0x01 with each gateway's MAC key, so start must run
 * before the app connects.
 */
public final class Gateway {
    private static final Map<String, Gateway> all = new ConcurrentHashMap<>();
    private static ServerSocket lan;

    /** Lower-case MAC, the gateway's id in topics, LAN key and push tag. */
    public final String mac;
    /** Its ZigBee devices as it reports them: {device_id, device_name, device_type, endpoints:[{endpoint, state}]}. */
    public final List<JSONObject> devices = new ArrayList<>();
    /** Its scenes as the app saved them (scene_update's object, with the id the gateway gave). */
    public final List<JSONObject> scenes = new ArrayList<>();
    /** Types of devices reset into pairing mode near it; one joins at each gateway_permit. */
    public final Deque<String> nearby = new ArrayDeque<>();
    /** Installed plug-ins: name → version. */
    public final Map<String, String> plugins = new LinkedHashMap<>();
    /** Every command heard, as "mqtt " or "lan " followed by its text. */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /** Version of its ZigBee backup file, "" when it has none. */
    public String backup = "1";
    public int channel = 11, reboots;
    private List<JSONObject> network; // the devices before a factory reset, kept in the cloud backup
    private final byte[] key;
    private final MqttClient mqtt;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private int joined;

    private interface Reply { void send(JSONObject m) throws Exception; }

    /** Starts a gateway with a plug, wall switches of one and two gangs, door, human and button sensors and a lock. */
    public static Gateway start(String mac) throws Exception {
        Gateway g = new Gateway(mac.toLowerCase());
        all.put(g.mac, g);
        listen();
        return g;
    }

    private Gateway(String mac) throws Exception {
        this.mac = mac;
        key = mac.getBytes(StandardCharsets.US_ASCII);
        String[][] kept = {{"7002", "Desk Plug"}, {"700B", "Hall Light"}, {"7007", "Bedroom Switch"},
                {"7004", "Front Door"}, {"7003", "Motion"}, {"7005", "Button"}, {"7203", "Door Lock"}};
        for (String[] d : kept) add(d[0], d[1]);
        plugins.put("zigbee", "1.0.0");
        plugins.put("ott", "1.2.0");
        mqtt = new MqttClient(Broker.start(), "gateway_" + mac, new MemoryPersistence());
        mqtt.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {}
            public void deliveryComplete(IMqttDeliveryToken token) {}
            public void messageArrived(String topic, MqttMessage m) {
                String text = new String(m.getPayload(), StandardCharsets.UTF_8);
                worker.execute(() -> handle("mqtt", text, r -> publish(r.toString())));
            }
        });
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        mqtt.connect(o);
        mqtt.subscribe("7e45d013/" + mac + "/in/write");
    }

    /** A device of this hex type joins its network (endpoints 1 and 2 for two-gang types, else 1). */
    public synchronized JSONObject add(String type, String name) throws Exception {
        JSONArray eps = new JSONArray();
        int n = type.equals("7007") || type.equals("7009") || type.equals("7006") ? 2 : 1;
        for (int i = 1; i <= n; i++) eps.put(new JSONObject().put("endpoint", i).put("state", 0));
        JSONObject d = new JSONObject().put("device_id", String.format("00158d%s%02d", mac.substring(6), ++joined))
                .put("device_name", name).put("device_type", type).put("endpoints", eps);
        devices.add(d);
        return d;
    }

    /** Factory reset: its network and scenes are gone, kept only in the cloud backup. */
    public synchronized void reset() {
        network = new ArrayList<>(devices);
        devices.clear();
        scenes.clear();
        backup = "";
    }

    /** The device of this id, or null. */
    public synchronized JSONObject device(String id) throws Exception {
        for (JSONObject d : devices) if (d.getString("device_id").equals(id)) return d;
        return null;
    }

    /** An endpoint {endpoint, state} of a device, or null. */
    public synchronized JSONObject endpoint(String id, int endpoint) throws Exception {
        JSONObject d = device(id);
        JSONArray eps = d == null ? new JSONArray() : d.getJSONArray("endpoints");
        for (int i = 0; i < eps.length(); i++)
            if (eps.getJSONObject(i).getInt("endpoint") == endpoint) return eps.getJSONObject(i);
        return null;
    }

    /** Sends text of its own accord, on MQTT and on every LAN link. */
    public void say(String text) throws Exception {
        publish(text);
        for (Socket s : links) write(s.getOutputStream(), text);
    }

    /** Drops the LAN links (as a reboot does); the app reconnects. */
    public void drop() throws Exception {
        for (Socket s : links) s.close();
        links.clear();
    }

    public void stop() throws Exception {
        all.remove(mac);
        drop();
        worker.shutdownNow();
        mqtt.disconnectForcibly(1000);
        mqtt.close();
        synchronized (Gateway.class) {
            if (all.isEmpty() && lan != null) {
                lan.close();
                lan = null;
            }
        }
    }

    private void publish(String text) throws Exception {
        mqtt.publish("7e45d013/" + mac + "/out/read", new MqttMessage(text.getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized void handle(String via, String text, Reply out) {
        heard.add(via + " " + text);
        try {
            JSONObject c = new JSONObject(text);
            if (c.has("gateway_nodes")) {
                out.send(new JSONObject().put("device_list", new JSONArray(devices)));
            } else if (c.has("device_control")) {
                JSONObject a = c.getJSONObject("device_control");
                control(a.getString("device_id"), a.getInt("endpoint"), a.getInt("action"), out);
            } else if (c.has("device_name")) {
                JSONObject a = c.getJSONObject("device_name");
                JSONObject d = device(a.getString("device_id"));
                if (d != null) d.put("device_name", a.getString("name"));
                if (d != null) out.send(new JSONObject().put("device_name_result", a));
            } else if (c.has("device_delete")) {
                String id = c.getJSONObject("device_delete").getString("device_id");
                if (devices.remove(device(id)))
                    out.send(new JSONObject().put("device_delete_result", new JSONObject().put("device_id", id)));
            } else if (c.has("gateway_permit")) {
                String type = nearby.poll();
                if (type != null) out.send(new JSONObject().put("device_new", add(type, "")));
            } else if (c.has("gateway_factory")) {
                JSONObject f = c.getJSONObject("gateway_factory");
                if (f.has("channel")) channel = f.getInt("channel");
                else reset();
                out.send(new JSONObject().put("factory_result", new JSONObject().put("channel", channel)));
            } else if (c.has("scene_get")) {
                for (JSONObject s : scenes) out.send(new JSONObject().put("scene_info", s));
            } else if (c.has("scene_update")) {
                JSONObject s = c.getJSONObject("scene_update");
                JSONObject old = scene(s.getInt("scene_id"));
                if (old == null) {
                    int id = 0;
                    for (JSONObject o : scenes) id = Math.max(id, o.getInt("scene_id"));
                    scenes.add(s.put("scene_id", id + 1));
                } else {
                    scenes.set(scenes.indexOf(old), s);
                }
                out.send(new JSONObject().put("scene_update_result", s));
            } else if (c.has("scene_delete")) {
                int id = c.getJSONObject("scene_delete").getInt("scene_id");
                if (scenes.remove(scene(id)))
                    out.send(new JSONObject().put("scene_delete_result", new JSONObject().put("scene_id", id)));
            } else if (c.has("scene_control")) {
                JSONObject s = scene(c.getJSONObject("scene_control").getInt("scene_id"));
                if (s != null) new Thread(() -> run(s, out)).start();
            } else if (c.has("gateway_backup")) {
                out.send(new JSONObject().put("gateway_backup_result", new JSONObject().put("version", backup)));
            } else if (c.has("gateway_recovery")) {
                // The app reads any value >= 0 as done, so the recovery answers once.
                if (network != null) {
                    devices.addAll(network);
                    network = null;
                    backup = "1";
                }
                out.send(result("gateway_recovery", backup.isEmpty() ? -1 : 0, backup.isEmpty() ? "no backup" : ""));
            } else if (c.has("route_control_update")) {
                JSONObject u = c.getJSONObject("route_control_update");
                String name = u.getString("name");
                if (plugins.containsKey(name)) {
                    out.send(result("route_control_update", 50, "downloading"));
                    plugins.put(name, u.getString("version"));
                    out.send(result("route_control_update", 0, ""));
                } else {
                    out.send(result("route_control_update", -1, "no plug-in " + name));
                }
            } else if ("swinfo".equals(c.optString("route_control"))) {
                JSONArray a = new JSONArray();
                for (Map.Entry<String, String> p : plugins.entrySet())
                    a.put(new JSONObject().put("name", p.getKey()).put("version", p.getValue()));
                out.send(new JSONObject().put("swinforeport", a));
            } else if ("reboot".equals(c.optString("route_control"))) {
                reboots++;
                drop();
            }
        } catch (Exception e) {
            heard.add("error " + e);
        }
    }

    private static JSONObject result(String cmd, int value, String description) throws Exception {
        return new JSONObject().put("cmd_result", new JSONObject().put("org_cmd", cmd).put("value", value)
                .put("description", description));
    }

    private JSONObject scene(int id) throws Exception {
        for (JSONObject s : scenes) if (s.getInt("scene_id") == id) return s;
        return null;
    }

    /** Sets an endpoint (action 0 off, 1 on, 2 toggle) and reports its new state. */
    private synchronized void control(String id, int endpoint, int action, Reply out) throws Exception {
        JSONObject e = endpoint(id, endpoint);
        if (e == null) return;
        e.put("state", action == 2 ? 1 - e.getInt("state") : action);
        out.send(new JSONObject().put("device_status", new JSONObject().put("device_id", id)
                .put("endpoint", endpoint).put("state", e.getInt("state"))));
    }

    /** Runs a scene's actions in order: delays, device actions, and the notify push to the phones tagged with its MAC. */
    private void run(JSONObject scene, Reply out) {
        try {
            JSONArray r = scene.getJSONArray("result");
            for (int i = 0; i < r.length(); i++) {
                JSONObject a = r.getJSONObject(i);
                if (a.getInt("kind") == 0) Thread.sleep(a.getInt("delay_time") * 1000L);
                else if (a.getInt("kind") == 1) control(a.getString("device_id"), a.getInt("endpoint"), a.getInt("action"), out);
                else JPushInterface.push(mac, scene.getString("scene_name"), a.getString("msg"),
                            new JSONObject().put("mac", mac).toString());
            }
        } catch (Exception e) {
            heard.add("error " + e);
        }
    }

    private static synchronized void listen() throws Exception {
        if (lan != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", 12340));
        lan = s;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = s.accept();
                    new Thread(() -> serve(c)).start();
                }
            } catch (Exception closed) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** One LAN link: the version byte, then messages framed by bracket depth; the gateway is the one whose MAC decodes it. */
    private static void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            if (in.read() != 1) return;
            in.mark(2);
            int b0 = in.read(), b1 = in.read();
            in.reset();
            for (Gateway g : all.values())
                if ((b0 ^ g.key[0]) == '{' && (b1 ^ g.key[1]) == '"') g.link(s, in);
        } catch (Exception e) {
        } finally {
            try { s.close(); } catch (Exception e) {}
        }
    }

    private void link(Socket s, InputStream in) throws Exception {
        links.add(s);
        OutputStream os = s.getOutputStream();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int depth = 0, b;
        while ((b = in.read()) >= 0) {
            b ^= key[msg.size() % key.length];
            msg.write(b);
            if (b == '{' || b == '[') depth++;
            else if (b == '}' || b == ']') depth--;
            if (depth == 0) {
                handle("lan", msg.toString("UTF-8"), m -> write(os, m.toString()));
                msg.reset();
            }
        }
        links.remove(s);
    }

    private void write(OutputStream os, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] ^= key[i % key.length];
        synchronized (os) {
            os.write(b);
            os.flush();
        }
    }
}
