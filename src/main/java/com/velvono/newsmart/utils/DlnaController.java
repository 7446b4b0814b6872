/*
 * Drives a UPnP/DLNA media renderer through cybergarage control actions. AVTransport is used to
 * load a URL, play, pause, stop, seek and read position, duration and transport state, and
 * RenderingControl is used for volume and mute. Each call looks up the service by its URN, fetches
 * the action by name, fills InstanceID 0 (plus Channel Master for rendering calls) and posts it.
 * Most failures come back as false, null, -1 or a default value rather than an exception. Every
 * public method runs under the controller's own lock, so only one action is in flight at a time.
 * The transport methods use the device given to the constructor, while getTransportState and the
 * volume and mute methods act on the Device passed in.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velvono.newsmart.data.DocFile;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.MusicFile;
import com.velvono.newsmart.data.PhotoFile;
import com.velvono.newsmart.data.VideoFile;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class DlnaController {
    /**
     * Service type URN looked up on the device for every transport call: loading the URI, play,
     * pause, stop, seek, position, duration and transport state.
     */
    private final String AVTransport1 = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * Service type URN for the volume and mute calls; those methods query their Device argument,
     * not the field.
     */
    private final String RenderingControl = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Renderer used by the AVTransport methods other than getTransportState; when it is null those
     * methods log and return false or null without posting anything.
     */
    private Device device = null;

    public DlnaController(Device device) {
        this.device = device;
    }

    /**
     * Loads the media's web URL into the renderer with SetAVTransportURI but does not start
     * playback; returns true only when the post succeeds, and returns false early if the device is
     * null or getWebPath gives null or an empty string.
     */
    public synchronized boolean setUrl(Context context, MediaInfo media) {
        String path = media.getWebPath(context);
        Logcat.v("<<<<<setUrl>>>>url: " + path);

        boolean result = false;
        if (null != device && (false == TextUtils.isEmpty(path))) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action play = service.getAction("SetAVTransportURI");
                if (null != play) {
                    play.setArgumentValue("InstanceID", 0);
                    play.setArgumentValue("CurrentURI", path);

                    // fill the meta information
                    StringBuilder meta = new StringBuilder();
                    // The metadata is a single DIDL-Lite item whose upnp:class and res
                    // protocolInfo are picked by the media's concrete type; a MediaInfo of none of
                    // the four checked types yields an empty class element and a res tag with no
                    // protocolInfo.
                    meta.append("<DIDL-Lite");
                    meta.append(" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
                    meta.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"");
                    meta.append(">");
                    meta.append("<item id=\"1\" parentID=\"-1\" restricted=\"false\">");
                    meta.append("<upnp:class>");
                    if (media instanceof PhotoFile) {
                        meta.append("object.item.imageItem.photo");
                    } else if (media instanceof MusicFile) {
                        meta.append("object.item.audioItem.music");
                    } else if (media instanceof VideoFile) {
                        meta.append("object.item.videoItem.movie");
                    } else if (media instanceof DocFile) {
                        meta.append("object.item.audioItem.music");
                    }
                    meta.append("</upnp:class>");
                    meta.append("<res");
                    if (media instanceof PhotoFile) {
                        meta.append(" protocolInfo=\"http-get:*:image/jpeg:*\"");
                    } else if (media instanceof MusicFile) {
                        meta.append(" protocolInfo=\"http-get:*:audio/mpeg:*\"");
                    } else if (media instanceof VideoFile) {
                        meta.append(" protocolInfo=\"http-get:*:video/mp4:*\"");
                    } else if (media instanceof DocFile) {
                        meta.append(" protocolInfo=\"http-get:*:audio/mpeg:*\"");
                    }
                    meta.append(">");
                    // The URL is escaped here because it becomes XML text inside the metadata, so
                    // a query such as a=1&b=2 becomes a=1&amp;b=2; CurrentURI above is sent raw
                    // because it is a separate argument.
                    meta.append(TextUtils.htmlEncode(path));
                    meta.append("</res>");
                    meta.append("</item>");
                    meta.append("</DIDL-Lite>");

                    Logcat.d("setUrl====>\n"+meta.toString());

                    play.setArgumentValue("CurrentURIMetaData", meta.toString());
                    if (play.postControlAction()) {
                        result = true;
                        Logcat.i("setUrl success");
                        // This pause runs while the controller's lock is held, so a play call made
                        // right after setUrl cannot post until it ends.
                        Util.sleep(200);
                    } else {
                        Logcat.e("setUrl: action post failed");
                    }
                } else {
                    Logcat.e("setUrl: action null");
                }
            } else {
                Logcat.e("setUrl: service null");
            }
        } else {
            Logcat.e("setUrl: device or url null");
        }
        return result;
    }

    /**
     * Starts playback and confirms it by polling the transport state; returns false if the device,
     * service, Play action or GetTransportInfo action is missing, or if any post fails, and in the
     * missing-action cases Play is never posted.
     */
    public boolean play() {
        boolean result = false;
        synchronized (this) {
            Logcat.v("<<<<<play>>>>");
            if (null != device) {
                Service service = device.getService(AVTransport1);
                if (null != service) {
                    Action play = service.getAction("Play");
                    if (null != play) {
                        play.setArgumentValue("InstanceID", 0);
                        play.setArgumentValue("Speed", "1");

                        Action state = service.getAction("GetTransportInfo");
                        if (null!=state) {
                            state.setArgumentValue("InstanceID", "0");
                            // retry until the renderer reports PLAYING, at most 5 times
                            for (int i = 5; i > 0; i--) {
                                if (play.postControlAction()) {
                                    // Gives the renderer time to change state before it is
                                    // queried; up to five of these waits can stack up while the
                                    // lock is held.
                                    Util.sleep(1000);
                                    if (state.postControlAction()) {
                                        String curState = state.getArgumentValue("CurrentTransportState");
                                        Logcat.d("cur tv play state===>" + curState);
                                        // Any successful state read counts as success. A renderer
                                        // that answers TRANSITIONING, TRANSITIONING, PLAYING gets
                                        // three Play posts and the loop breaks with true; one that
                                        // never reports PLAYING gets five posts and still returns
                                        // true.
                                        result = true;
                                        if ("PLAYING".equalsIgnoreCase(curState)) {
                                            break;
                                        }
                                    } else {
                                        Logcat.e("play: state post failed");
                                        // A failed post ends the loop at once and overrides any
                                        // success from an earlier pass.
                                        result = false;
                                        break;
                                    }
                                } else {
                                    Logcat.e("play: action post failed");
                                    result = false;
                                    break;
                                }
                            }
                            if (result) {
                                Logcat.i("play success");
                            }
                        } else {
                            Logcat.e("play: state null");
                        }
                    } else {
                        Logcat.e("play: action null");
                    }
                } else {
                    Logcat.e("play: service null");
                }
            } else {
                Logcat.e("play: device or path null");
            }
        }
        return result;
    }


    /**
     * Posts Pause for instance 0; returns true only on a successful post and does not check the
     * resulting state.
     */
    public synchronized boolean pause() {
        Logcat.v("<<<<<pause>>>>>");
        boolean result = false;
        if (null != device) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action pause = service.getAction("Pause");
                if (null != pause) {
                    pause.setArgumentValue("InstanceID", 0);
                    if (pause.postControlAction()) {
                        Logcat.i("pause success");
                        result = true;
                    } else {
                        Logcat.e("pause: action post failed");
                    }
                } else {
                    Logcat.e("pause: action null");
                }
            } else {
                Logcat.e("pause: service null");
            }
        } else {
            Logcat.e("pause: device null");
        }
        return result;
    }

    /**
     * Posts Stop for instance 0, with the same null checks and result rules as pause.
     */
    public synchronized boolean stop() {
        Logcat.v("<<<<<stop>>>>>");
        boolean result = false;
        if (null != device) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action stop = service.getAction("Stop");
                if (null != stop) {
                    stop.setArgumentValue("InstanceID", 0);
                    if (stop.postControlAction()) {
                        Logcat.i("stop success");
                        result = true;
                    } else {
                        Logcat.e("stop: action post failed");
                    }
                } else {
                    Logcat.e("stop: action null");
                }
            } else {
                Logcat.e("stop: service null");
            }
        } else {
            Logcat.e("stop: device null");
        }
        return result;
    }

    /**
     * position is sent unchanged as the Target with Unit REL_TIME, so it must be a time string in
     * the form the renderer expects, such as 00:01:30; a null or empty position returns false
     * without posting.
     */
    public synchronized boolean seek(String position) {
        Logcat.v("<<<<<seek>>>>>" + "position: " + position);
        boolean result = false;
        if (null != device && (false == TextUtils.isEmpty(position))) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action seek = service.getAction("Seek");
                if (null != seek) {
                    seek.setArgumentValue("InstanceID", "0");
                    seek.setArgumentValue("Unit", "REL_TIME");
                    seek.setArgumentValue("Target", position);
                    if (seek.postControlAction()) {
                        Logcat.i("seek success");
                        result = true;
                    } else {
                        Logcat.e("seek: Seek action post failed");
                    }
                } else {
                    Logcat.e("seek: Seek action null");
                }
            } else {
                Logcat.e("seek: service null");
            }
        } else {
            Logcat.e("seek: device or position null");
        }
        return result;
    }

    /**
     * Returns the AbsTime output of GetPositionInfo as the renderer formats it, or null when the
     * device, service or action is missing or the post fails, so callers must check for null.
     */
    public synchronized String getPositionInfo() {
        Logcat.v("<<<<<getPositionInfo>>>>>");
        if (null != device) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action getPositionInfo = service.getAction("GetPositionInfo");
                if (null != getPositionInfo) {
                    getPositionInfo.setArgumentValue("InstanceID", "0");
                    if (getPositionInfo.postControlAction()) {
                        String position = getPositionInfo.getArgumentValue("AbsTime");
                        Logcat.i("getPositionInfo success: " + position);
                        return position;
                    } else {
                        Logcat.e("getPositionInfo: GetPositionInfo action post failed");
                    }
                } else {
                    Logcat.e("getPositionInfo: GetPositionInfo action null");
                }
            } else {
                Logcat.e("getPositionInfo: service null");
            }
        } else {
            Logcat.e("getPositionInfo: device null");
        }
        return null;
    }

    /**
     * Returns the MediaDuration output of GetMediaInfo, or null on the same failures as
     * getPositionInfo.
     */
    public synchronized String getMediaDuration() {
        Logcat.v("<<<<<getMediaDuration>>>>>");
        if (null != device) {
            Service service = device.getService(AVTransport1);
            if (null != service) {
                Action getMediaInfo = service.getAction("GetMediaInfo");
                if (null != getMediaInfo) {
                    getMediaInfo.setArgumentValue("InstanceID", "0");
                    if (getMediaInfo.postControlAction()) {
                        String mediaDuration = getMediaInfo.getArgumentValue("MediaDuration");
                        Logcat.i("getMediaDuration success: " + mediaDuration);
                        return mediaDuration;
                    } else {
                        Logcat.e("getMediaDuration: GetMediaInfo action post failed");
                    }
                } else {
                    Logcat.e("getMediaDuration: GetMediaInfo action null");
                }
            } else {
                Logcat.e("getMediaDuration: service null");
            }
        } else {
            Logcat.e("getMediaDuration: device null");
        }
        return null;
    }

    /**
     * Reads CurrentTransportState from the given dev rather than the field; dev must be non-null
     * because it is dereferenced without a check, and null comes back when the service or action
     * is missing or the post fails.
     */
    public synchronized String getTransportState(Device dev) {
        String result = null;
        Service service = dev.getService(AVTransport1);
        if (service != null) {
            Action getCurrentTransportState = service.getAction("GetTransportInfo");
            if (getCurrentTransportState != null) {
                getCurrentTransportState.setArgumentValue("InstanceID", "0");
                if (getCurrentTransportState.postControlAction()) {
                    result = getCurrentTransportState.getArgumentValue("CurrentTransportState");
                }
            }
        }
        return result;
    }

    /**
     * Posts GetVolumeDBRange for the Master channel and returns the output argument named by
     * getMaxOrMin, which the methods below pass as MinValue or MaxValue; returns null on any
     * failure.
     */
    public synchronized String getVolumeDbRange(Device dev, String getMaxOrMin) {
        String result = null;
        Service service = dev.getService(RenderingControl);
        if (service != null) {
            Action getVolumeDbRang = service.getAction("GetVolumeDBRange");
            if (getVolumeDbRang != null) {
                getVolumeDbRang.setArgumentValue("InstanceID", "0");
                getVolumeDbRang.setArgumentValue("Channel", "Master");
                if (getVolumeDbRang.postControlAction()) {
                    String value = getVolumeDbRang.getArgumentValue(getMaxOrMin);
                    if (null != value) {
                        result = value;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Falls back to 0 when the range can't be read. For text that isn't a plain integer,
     * Integer.parseInt throws NumberFormatException, which reaches the caller. The nested
     * synchronized call doesn't block because Java monitors are reentrant.
     */
    public synchronized int getMinVolumeValue(Device dev) {
        String getminvolume = getVolumeDbRange(dev, "MinValue");
        if (TextUtils.isEmpty(getminvolume)) {
            return 0;
        } else {
            return Integer.parseInt(getminvolume);
        }
    }

    /**
     * Works like getMinVolumeValue but reads MaxValue and falls back to 100.
     */
    public synchronized int getMaxVolumeValue(Device dev) {
        String getmaxvolume = getVolumeDbRange(dev, "MaxValue");
        if (TextUtils.isEmpty(getmaxvolume)) {
            return 100;
        } else {
            return Integer.parseInt(getmaxvolume);
        }
    }

    /**
     * desiredMute is passed through unchanged, so the caller supplies the UPnP boolean text;
     * returns true only when SetMute posts successfully.
     */
    public synchronized boolean setMute(Device dev, String desiredMute) {
        boolean result = false;
        Service service = dev.getService(RenderingControl);
        if (service != null) {
            Action setMute = service.getAction("SetMute");
            if (setMute != null) {
                setMute.setArgumentValue("InstanceID", "0");
                setMute.setArgumentValue("Channel", "Master");
                setMute.setArgumentValue("DesiredMute", desiredMute);
                if (setMute.postControlAction()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the CurrentMute text, or null if the service or action is missing or the post fails.
     */
    public synchronized String getMute(Device dev) {
        String result = null;
        Service service = dev.getService(RenderingControl);
        if (service != null) {
            Action getMute = service.getAction("GetMute");
            if (getMute != null) {
                getMute.setArgumentValue("InstanceID", "0");
                getMute.setArgumentValue("Channel", "Master");
                if (!getMute.postControlAction()) return null;
                String mute = getMute.getArgumentValue("CurrentMute");
                if (null != mute) {
                    result = mute;
                }
            }
        }
        return result;
    }


    /**
     * Sets the Master channel volume with SetVolume; value is sent without clamping to the range
     * from getMinVolumeValue or getMaxVolumeValue.
     */
    public synchronized boolean setVoice(Device dev, int value) {
        boolean result = false;
        Service service = dev.getService(RenderingControl);
        if (null != service) {
            Action setvoice = service.getAction("SetVolume");
            if (null != setvoice) {
                setvoice.setArgumentValue("InstanceID", "0");
                setvoice.setArgumentValue("Channel", "Master");
                setvoice.setArgumentValue("DesiredVolume", value);
                if (setvoice.postControlAction()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * -1 marks failure and is returned if the service or action is missing or the post fails.
     */
    public synchronized int getVoice(Device dev) {
        int result = -1;
        Service service = dev.getService(RenderingControl);
        if (null != service) {
            Action getvoice = service.getAction("GetVolume");
            if (null != getvoice) {
                getvoice.setArgumentValue("InstanceID", "0");
                getvoice.setArgumentValue("Channel", "Master");
                if (getvoice.postControlAction()) {
                    result = getvoice.getArgumentIntegerValue("CurrentVolume");
                }
            }
        }
        return result;
    }
}
