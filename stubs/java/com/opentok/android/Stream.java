// Stand-in for OpenTok's Stream (com.opentok.android), not the real class: a stream published to a
// session of the video service stand-in.
package com.opentok.android;

public class Stream {
    private final String streamId;
    private final String name;

    Stream(String streamId, String name) {
        this.streamId = streamId;
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }
}
