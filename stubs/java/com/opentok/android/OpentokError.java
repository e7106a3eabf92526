// Stand-in for OpenTok's OpentokError (com.opentok.android), not the real class: an error of the
// session or the publisher of the video service stand-in.
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
