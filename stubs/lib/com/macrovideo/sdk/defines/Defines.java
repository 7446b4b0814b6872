// Stand-in for the camera vendor SDK (com.macrovideo.sdk): frame and preset-thumbnail sizes.
package com.macrovideo.sdk.defines;

public class Defines {
    public static float _capWidth = 640, _capHeight = 360, _PTZXWidth = 160, _PTZXHeight = 90;
}
