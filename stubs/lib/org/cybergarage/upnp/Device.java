// Stand-in for CyberLink UPnP (org.cybergarage.upnp): a device read from its description XML (HTTP GET of its LOCATION).
package org.cybergarage.upnp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches and parses the description XML once at construction, keeping the first deviceType,
 * friendlyName and UDN found (empty if absent) and each service type's first control URL, resolved
 * against the location.
 */
public class Device {
    private final String location, deviceType, friendlyName, udn;
    private final Map<String, String> controlUrls = new LinkedHashMap<>();

    Device(String location) throws Exception {
        this.location = location;
        Document doc;
        try (InputStream in = new URL(location).openStream()) {
            doc = parse(in);
        }
        Element root = doc.getDocumentElement();
        deviceType = text(root, "deviceType");
        friendlyName = text(root, "friendlyName");
        udn = text(root, "UDN");
        NodeList services = doc.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            controlUrls.putIfAbsent(text(s, "serviceType"), new URL(new URL(location), text(s, "controlURL")).toString());
        }
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    private static String text(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }

    public String getDeviceType() { return deviceType; }
    public String getFriendlyName() { return friendlyName; }
    public String getLocation() { return location; }
    public String getUDN() { return udn; }

    public Service getService(String serviceType) {
        String url = controlUrls.get(serviceType);
        return url == null ? null : new Service(serviceType, url);
    }
}
