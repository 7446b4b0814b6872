// Stand-in for CyberLink UPnP (org.cybergarage.upnp): SSDP M-SEARCH sent unicast to searchAddress only, replies' LOCATION fetched as Devices.
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlPoint {
    /** Where search() sends its M-SEARCH (a renderer's SSDP port); null: search sends nothing. Never multicast. */
    public static volatile InetSocketAddress searchAddress = null;

    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    private final Set<String> known = new HashSet<>();
    private DatagramSocket socket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Only opens a socket on a free local port and starts its reply thread; unlike CyberLink's
     * start, it binds no SSDP ports and sends no search, so search() must follow it.
     */
    public synchronized boolean start() {
        try {
            final DatagramSocket s = socket = new DatagramSocket();
            new Thread(() -> receive(s), "ssdp-search").start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean search() {
        InetSocketAddress to = searchAddress;
        if (to == null || socket == null || to.getAddress().isMulticastAddress())
            return false;
        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + to.getHostString() + ":" + to.getPort()
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\n\r\n").getBytes();
        try {
            socket.send(new DatagramPacket(msg, msg.length, to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean stop() {
        if (socket != null)
            socket.close();
        socket = null;
        return true;
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                for (String line : new String(p.getData(), 0, p.getLength(), "UTF-8").split("\r?\n"))
                    if (line.regionMatches(true, 0, "LOCATION:", 0, 9))
                        found(line.substring(9).trim());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void found(String location) {
        synchronized (known) {
            if (!known.add(location))
                return;
        }
        try {
            Device dev = new Device(location);
            for (DeviceChangeListener l : listeners)
                l.deviceAdded(dev);
        } catch (Exception e) {
            synchronized (known) {
                known.remove(location);
            }
        }
    }
}
