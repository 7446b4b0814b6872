// Stand-in for CyberLink UPnP (org.cybergarage.upnp): a SOAP control action POSTed to its service's control URL.
package org.cybergarage.upnp;

import org.w3c.dom.Node;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {
    private final Service service;
    private final String name;
    private final Map<String, String> in = new LinkedHashMap<>();
    private final Map<String, String> out = new HashMap<>();

    Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    /**
     * Any argument name is kept and sent here, unlike CyberLink, which ignores a name that the
     * service description does not declare.
     */
    public void setArgumentValue(String arg, String value) { in.put(arg, value); }
    public void setArgumentValue(String arg, int value) { in.put(arg, String.valueOf(value)); }

    /**
     * An argument that was neither set nor returned gives null in this stub, where CyberLink gives
     * an empty string.
     */
    public String getArgumentValue(String arg) {
        return out.containsKey(arg) ? out.get(arg) : in.get(arg);
    }

    public int getArgumentIntegerValue(String arg) {
        try {
            return Integer.parseInt(getArgumentValue(arg));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Sends the in-arguments; on HTTP 200 reads the out-arguments and returns true. */
    public boolean postControlAction() {
        out.clear();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\"" + service.type + "\">");
        for (Map.Entry<String, String> e : in.entrySet())
            b.append('<').append(e.getKey()).append('>').append(e.getValue().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;")).append("</").append(e.getKey()).append('>');
        b.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(service.controlUrl).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + service.type + "#" + name + "\"");
            try (OutputStream os = c.getOutputStream()) {
                os.write(b.toString().getBytes("UTF-8"));
            }
            if (c.getResponseCode() != 200)
                return false;
            Node resp = Device.parse(c.getInputStream()).getElementsByTagNameNS("*", name + "Response").item(0);
            for (Node n = resp.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    out.put(n.getLocalName(), n.getTextContent());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
