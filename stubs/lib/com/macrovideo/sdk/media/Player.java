// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the player windows' shared state (selected window, playing flags, spinners).
package com.macrovideo.sdk.media;

import android.view.View;
import android.widget.ProgressBar;

public class Player {
    private static final ProgressBar[] bars = new ProgressBar[4];
    private static final boolean[] playing = new boolean[4];
    private static int selected = 0;

    public static void GetProgressBars(ProgressBar bar, int index) {
        bars[index] = bar;
    }

    public static void ShowProgressBar(int index, boolean show) {
        if (bars[index] != null)
            bars[index].setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void ClearGLESScreen(NVMediaPlayer[] views, boolean clear, int index) {
    }

    public static void SelectWindow(int index) {
        selected = index;
    }

    public static int CurrentSelPlayer() {
        return selected;
    }

    public static void setPlaying(int index, boolean isPlaying) {
        playing[index] = isPlaying;
    }

    public static boolean isWindowSelected(int index) {
        return selected == index;
    }

    public static boolean isWindowPlaying(int index) {
        return playing[index];
    }
}
