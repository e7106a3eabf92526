// Stand-in for OpenTok's BaseVideoCapturer (com.opentok.android), not the real class: a custom
// capturer hands its frames to a provide…Frame method, which reports each one (its size, not its
// pixels) to the video service stand-in through the publisher it belongs to.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {

    /** Pixel format of int frames, 0xAARRGGBB (the stand-in's own value). */
    public static final int ARGB = 1;

    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
    }

    /** Set by the publisher built with this capturer. */
    PublisherKit publisherKit;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    public void provideBufferFramePlanar(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
                                         int yPixelStride, int yRowStride, int uPixelStride,
                                         int uRowStride, int vPixelStride, int vRowStride,
                                         int width, int height, int rotation, boolean mirrorX) {
        publisherKit.onFrame();
    }

    public void provideIntArrayFrame(int[] data, int format, int width, int height, int rotation,
                                     boolean mirrorX) {
        publisherKit.onFrame();
    }
}
