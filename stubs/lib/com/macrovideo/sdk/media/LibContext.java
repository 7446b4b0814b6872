// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the players of the current screen, so they can all be stopped.
package com.macrovideo.sdk.media;

public class LibContext {
    private static NVMediaPlayer[] players = {};

    public static void SetContext(NVMediaPlayer p0, NVMediaPlayer p1, NVMediaPlayer p2, NVMediaPlayer p3) {
        players = new NVMediaPlayer[] {p0, p1, p2, p3};
    }

    public static void ClearContext() {
        players = new NVMediaPlayer[0];
    }

    public static void stopAll() {
        for (NVMediaPlayer p : players) {
            if (p != null) {
                p.StopPlay();
                p.StopPlayBack();
            }
        }
    }

    public static void SwitchPlayingMode(int index, boolean fullScreen) {
    }
}
