// Stand-in for CyberLink UPnP (org.cybergarage.upnp): told of devices a ControlPoint finds.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
