// Stand-in for a TV (UPnP MediaRenderer) on loopback: answers unicast M-SEARCH, serves its description, and runs AVTransport on the media it fetches from the URL it is given.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Renderer {
    private static final Pattern ST = Pattern.compile(
            "(?im)^ST: *(ssdp:all|upnp:rootdevice|urn:schemas-upnp-org:device:MediaRenderer:1)\\s*$");
    private static final List<Renderer> ON = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdp;

    private final String name, udn = "uuid:" + UUID.randomUUID();
    private final List<String> lacks;
    private final HttpServer http;
    /** What the TV was given and fetched, and its transport state. */
    public volatile String uri = "", meta = "", state = "NO_MEDIA_PRESENT";
    public volatile byte[] media;
    /** How long (ms) a slow TV takes to answer each control action. */
    public volatile long lag;
    private long duration, position, since; // ms; position is as of since while PLAYING

    /** Switches a TV on; it answers 401 Invalid Action to the actions it lacks. */
    public Renderer(String name, String... lacks) throws IOException {
        this.name = name;
        this.lacks = Arrays.asList(lacks);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
        ON.add(this);
    }

    public void off() {
        ON.remove(this);
        http.stop(0);
    }

    /** The loopback address where the TVs that are on answer M-SEARCH. */
    public static synchronized InetSocketAddress searchAddress() throws IOException {
        if (ssdp == null) {
            ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread t = new Thread(Renderer::answer, "ssdp-renderers");
            t.setDaemon(true);
            t.start();
        }
        return (InetSocketAddress) ssdp.getLocalSocketAddress();
    }

    private static void answer() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = ST.matcher(m);
                if (!m.startsWith("M-SEARCH") || !st.find())
                    continue;
                for (Renderer r : ON) {
                    // Each TV sends one reply whatever the ST, whereas for ssdp:all UPnP has a
                    // device reply once for each of its device and service types.
                    byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                            + r.http.getAddress().getPort() + "/description.xml\r\nST: " + st.group(1) + "\r\nUSN: "
                            + r.udn + "::" + st.group(1) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), body = "";
        int code = 200;
        if (path.equals("/description.xml")) {
            // The description lists no ConnectionManager, which a UPnP MediaRenderer must offer,
            // and it lists RenderingControl even though act answers none of that service's
            // actions.
            body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                    + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1"
                    + "</deviceType><friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN><serviceList>"
                    + service("AVTransport") + service("RenderingControl") + "</serviceList></device></root>";
        } else if (x.getRequestMethod().equals("POST") && path.endsWith("/control")) {
            String answer;
            try {
                Thread.sleep(lag);
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Node a = f.newDocumentBuilder().parse(x.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0)
                        .getFirstChild();
                while (!(a instanceof Element))
                    a = a.getNextSibling();
                Map<String, String> in = new HashMap<>();
                for (Node n = a.getFirstChild(); n != null; n = n.getNextSibling())
                    in.put(n.getLocalName(), n.getTextContent());
                answer = "<u:" + a.getLocalName() + "Response xmlns:u=\"" + a.getNamespaceURI() + "\">"
                        + act(a.getLocalName(), in) + "</u:" + a.getLocalName() + "Response>";
            } catch (Refused r) {
                code = 500;
                answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError"
                        + " xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + r.code + "</errorCode>"
                        + "<errorDescription>" + r.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>";
            } catch (Exception e) {
                throw new IOException(e);
            }
            body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle="
                    + "\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + answer + "</s:Body></s:Envelope>";
        } else {
            code = 404;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * Each service carries only a controlURL, whereas UPnP also requires SCPDURL and eventSubURL,
     * so a control point finds no service description and cannot subscribe to events.
     */
    private static String service(String id) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + id + ":1</serviceType><serviceId>urn:upnp-org:"
                + "serviceId:" + id + "</serviceId><controlURL>/" + id + "/control</controlURL></service>";
    }

    /**
     * InstanceID and Play's Speed are ignored, whereas a UPnP AVTransport refuses an unknown
     * InstanceID with error 718.
     */
    private synchronized String act(String action, Map<String, String> in) throws Refused {
        long now = System.currentTimeMillis();
        if (lacks.contains(action))
            throw new Refused(401, "Invalid Action");
        switch (action) {
            case "SetAVTransportURI":
                media = fetch(in.get("CurrentURI"));
                uri = in.get("CurrentURI");
                meta = in.get("CurrentURIMetaData");
                duration = duration(media);
                position = 0;
                state = "STOPPED";
                return "";
            case "Play":
                if (media == null)
                    throw new Refused(701, "Transition not available");
                position = position();
                since = now;
                state = "PLAYING";
                return "";
            case "Pause":
                if (!state.equals("PLAYING"))
                    throw new Refused(701, "Transition not available");
                position = position();
                state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                position = 0;
                state = media == null ? state : "STOPPED";
                return "";
            case "Seek":
                long target = ms(in.get("Target"));
                if (!"REL_TIME".equals(in.get("Unit")))
                    throw new Refused(710, "Seek mode not supported");
                if (media == null || target > duration)
                    throw new Refused(711, "Illegal seek target");
                position = target;
                since = now;
                return "";
            case "GetPositionInfo":
                String at = time(position());
                return arg("Track", "1") + arg("TrackDuration", time(duration)) + arg("TrackMetaData", meta)
                        + arg("TrackURI", uri) + arg("RelTime", at) + arg("AbsTime", at)
                        + arg("RelCount", "2147483647") + arg("AbsCount", "2147483647");
            case "GetTransportInfo":
                position();
                return arg("CurrentTransportState", state) + arg("CurrentTransportStatus", "OK") + arg("CurrentSpeed", "1");
            case "GetMediaInfo":
                // This answer leaves out NextURI, NextURIMetaData, RecordMedium and WriteStatus,
                // which UPnP's GetMediaInfo also returns.
                return arg("NrTracks", media == null ? "0" : "1") + arg("MediaDuration", time(duration))
                        + arg("CurrentURI", uri) + arg("CurrentURIMetaData", meta) + arg("PlayMedium", "NETWORK");
            default:
                throw new Refused(401, "Invalid Action");
        }
    }

    /** The play position now (ms); at the end of the media the TV stops there. */
    public synchronized long position() {
        if (!state.equals("PLAYING"))
            return position;
        long p = position + System.currentTimeMillis() - since;
        if (duration > 0 && p >= duration) {
            state = "STOPPED";
            return position = duration;
        }
        return p;
    }

    private static byte[] fetch(String url) throws Refused {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() == 200)
                try (InputStream in = c.getInputStream()) {
                    return in.readAllBytes();
                }
        } catch (Exception e) {
            // unreachable or malformed: as a 404
        }
        throw new Refused(716, "Resource not found");
    }

    /** Length of a WAV (data size / byte rate) or an MP4 (mvhd duration / timescale) in ms; 0 for a photo or a document. */
    private static long duration(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        String s = new String(b, StandardCharsets.ISO_8859_1);
        if (s.startsWith("RIFF") && s.startsWith("WAVE", 8))
            return bb.order(ByteOrder.LITTLE_ENDIAN).getInt(40) * 1000L / bb.getInt(28);
        int i = s.indexOf("mvhd");
        return i > 0 ? bb.getInt(i + 20) * 1000L / bb.getInt(i + 16) : 0;
    }

    /** UPnP time H+:MM:SS[.F+] to ms. */
    private static long ms(String t) throws Refused {
        try {
            double s = 0;
            for (String part : t.trim().split(":"))
                s = s * 60 + Double.parseDouble(part);
            return (long) (s * 1000);
        } catch (RuntimeException e) {
            throw new Refused(711, "Illegal seek target");
        }
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String arg(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
