// Stand-in for OpenTok's BaseVideoRenderer (com.opentok.android), not the real class: the stand-in
// publisher draws no video.
package com.opentok.android;


public class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /** The stand-in draws no video, so styles change nothing. */
    public void setStyle(String key, String value) {
    }
}
