// Stand-in for OpenTok's Session (com.opentok.android), not the real client: it joins a session of
// the local video service stand-in (stubs.video.VideoService) found at the system property
// video.service.url, and calls its listeners on the main thread as the real client does.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import stubs.video.VideoClient;

public class Session {
    public static final String URL_PROPERTY = "video.service.url";

    public interface SessionListener {
        void onConnected(Session session);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        /** The stand-in service knows no API keys. */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private VideoClient client;
    private Connection connection;
    private PublisherKit publisher;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /** The stand-in service checks no tokens; this client joins with the data "{}". */
    public void connect(String token) {
        client = new VideoClient(System.getProperty(URL_PROPERTY, "tcp://localhost:8091"),
                message -> main.post(() -> onMessage(message)));
        client.connect(sessionId, "{}");
    }

    public Connection getConnection() {
        return connection;
    }

    public void publish(PublisherKit publisher) {
        this.publisher = publisher;
        publisher.session = this;
        client.send(VideoClient.message("publish", "name", publisher.name));
        publisher.startCapture();
    }

    public void sendSignal(String type, String data, Connection connection) {
        client.signal(type, data, connection.getConnectionId());
    }

    /** Stops publishing and leaves the session. */
    public void disconnect() {
        // Unlike the real OpenTok Session, which calls onDisconnected on its SessionListener once
        // the session is left, this stub's SessionListener has no onDisconnected, so leaving the
        // session is not reported to it.
        if (publisher != null) {
            publisher.stopCapture();
            publisher.session = null;
            if (publisher.stream != null) publisher.listener.onStreamDestroyed(publisher, publisher.stream);
        }
        client.close();
    }

    void sendFrame() {
        client.send(VideoClient.message("frame"));
    }

    private void onMessage(JsonObject message) {
        switch (message.get("op").getAsString()) {
            case "connected":
                connection = connection(message.getAsJsonObject("connection"));
                sessionListener.onConnected(this);
                break;
            case "connectionCreated":
                connectionListener.onConnectionCreated(this, connection(message.getAsJsonObject("connection")));
                break;
            case "connectionDestroyed":
                connectionListener.onConnectionDestroyed(this, connection(message.getAsJsonObject("connection")));
                break;
            case "signal":
                signalListener.onSignalReceived(this, message.get("type").getAsString(),
                        message.get("data").getAsString(), connection(message.getAsJsonObject("from")));
                break;
            case "streamCreated":
                publisher.stream = new Stream(message.getAsJsonObject("stream").get("id").getAsString());
                publisher.listener.onStreamCreated(publisher, publisher.stream);
                break;
            case "error":
                sessionListener.onError(this, new OpentokError(message.get("message").getAsString()));
                break;
        }
    }

    private static Connection connection(JsonObject json) {
        return new Connection(json.get("id").getAsString(), json.get("data").getAsString());
    }
}
