// Stand-in for OpenTok's Stream (com.opentok.android), not the real class: a stream published to a
// session of the video service stand-in.
package com.opentok.android;

public class Stream {
    private final String streamId;

    Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}
