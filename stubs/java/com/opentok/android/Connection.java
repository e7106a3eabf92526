// Stand-in for OpenTok's Connection (com.opentok.android), not the real class: one client's
// connection to a session of the video service stand-in (stubs.video.VideoService).
package com.opentok.android;

public class Connection {
    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** The data the client joined with, e.g. {"role":"control"} for a control connection. */
    public String getData() {
        return data;
    }
}
