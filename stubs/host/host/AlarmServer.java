// Stand-in for the camera maker's alarm servers (alarm1/alarmrec1/alarmrec2.nvdvr.cn:8888): each camera's alarm messages and pictures, over HTTP on loopback.
package host;

import com.macrovideo.sdk.Cameras;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GET /GetAlarmMsg/&lt;call&gt;?param=Base64(JSON) (the Base64 not URL-encoded), with the camera's user and password:
 * AlarmGetMessageListWithCondition (newest first, to_time exclusive), AlarmGetPictureByID (version 20: the picture;
 * else the picture's path) and AlarmGetPictureByPath.
 */
public final class AlarmServer {
    private static final class Alarm {
        final int id;
        final long time;
        final int version;
        final byte[] jpeg;

        Alarm(int id, long time, int version, byte[] jpeg) {
            this.id = id;
            this.time = time;
            this.version = version;
            this.jpeg = jpeg;
        }
    }

    private static final Map<Integer, List<Alarm>> alarms = new ConcurrentHashMap<>();
    private static String address;

    private AlarmServer() {}

    /** Starts the server once; returns its "127.0.0.1:port" for the SDK's Functions.hostOverride. */
    public static synchronized String start() throws IOException {
        if (address != null) return address;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/GetAlarmMsg/", AlarmServer::answer);
        s.start();
        return address = "127.0.0.1:" + s.getAddress().getPort();
    }

    /** What camera devId uploaded on an alarm: its picture, taken at time (ms). */
    public static void add(int devId, int alarmId, long time, int version, byte[] jpeg) {
        alarms.computeIfAbsent(devId, k -> new CopyOnWriteArrayList<>()).add(new Alarm(alarmId, time, version, jpeg));
    }

    public static void clear() {
        alarms.clear();
    }

    private static void answer(HttpExchange ex) throws IOException {
        JSONObject out = new JSONObject();
        try {
            String q = ex.getRequestURI().getRawQuery();
            JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(q.substring(q.indexOf("param=") + 6)),
                    StandardCharsets.UTF_8));
            int dev = p.getInt("dev_id");
            Cameras c = Cameras.all.get(dev);
            if (c == null || !c.user.equals(p.getString("username")) || !c.pwd.equals(p.getString("password"))) {
                out.put("result", -1);
            } else if (ex.getRequestURI().getPath().endsWith("/AlarmGetMessageListWithCondition")) {
                long from = p.optLong("from_time"), to = p.getLong("to_time");
                JSONArray list = new JSONArray();
                for (Alarm a : alarms.getOrDefault(dev, List.of()).stream().filter(a -> a.time >= from && a.time < to)
                        .sorted((a, b) -> Long.compare(b.time, a.time)).limit(p.getInt("max_count")).toArray(Alarm[]::new))
                    list.put(new JSONObject().put("alarm_id", a.id).put("dev_id", dev).put("last_fresh_time", a.time)
                            .put("has_position", true).put("ip", "127.0.0.1").put("version_num", a.version));
                out.put("result", 0).put("value", list);
            } else {
                String path = p.optString("path", null);
                for (Alarm a : alarms.getOrDefault(dev, List.of())) {
                    String mine = "/alarm/" + dev + "/" + a.id + ".jpg";
                    if (path == null ? a.id == p.getInt("alarm_id") : path.equals(mine)) {
                        if (path != null || p.getInt("version") == 20)
                            out.put("alarm_image", Base64.getEncoder().encodeToString(a.jpeg));
                        else
                            out.put("param", Base64.getEncoder().encodeToString(mine.getBytes(StandardCharsets.UTF_8)))
                                    .put("server", "");
                    }
                }
            }
        } catch (Exception e) {
            out = new JSONObject();
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
