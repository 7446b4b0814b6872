// Stand-in for the MQTT broker (tcp://mqtt.broker.example:1883): a real Moquette broker on 127.0.0.1.
package host;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Properties;

public final class Broker {
    private static String url;

    private Broker() {}

    /** Starts the broker once and returns its tcp:// address. */
    public static synchronized String start() throws Exception {
        if (url != null) return url;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        new Server().startServer(new MemoryConfig(p));
        return url = "tcp://127.0.0.1:" + port;
    }
}
