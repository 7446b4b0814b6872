// Stand-in for CyberLink UPnP (org.cybergarage.upnp): a device's service, known by its type and control URL.
package org.cybergarage.upnp;

public class Service {
    final String type, controlUrl;

    Service(String type, String controlUrl) {
        this.type = type;
        this.controlUrl = controlUrl;
    }

    /** Any action name; one the renderer lacks fails when posted. */
    public Action getAction(String name) {
        return new Action(this, name);
    }
}
