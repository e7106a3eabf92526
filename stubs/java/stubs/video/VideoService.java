// Stand-in for the live video service (the OpenTok cloud), not the real thing: a TCP server on
// localhost speaking one JSON object per line. It keeps sessions and their connections, delivers
// signals between the connections of a session (to one connection or to all), and keeps the
// streams and counts the frames published. The stand-in Session (com.opentok.android) and
// VideoClient talk to it; the system property video.service.url tells the Session where it is.
package stubs.video;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one daemon thread that accepts clients and one thread per client, which reads one JSON line
 * at a time and dispatches on its op field. A client joins a session with connect: it gets its own
 * connected message, then each earlier member and the newcomer get a connectionCreated for each
 * other. When its read loop ends, the client is dropped from the session and the rest get a
 * connectionDestroyed. A signal without a to field also reaches its sender.
 */
public class VideoService implements Closeable {

    private static class Peer {
        final Socket socket;
        final PrintWriter out;
        String id;
        String data;
        String sessionId;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(JsonObject message) {
            out.println(message);
        }

        JsonObject json() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("data", data);
            return json;
        }
    }

    private final ServerSocket server;
    private final Map<String, List<Peer>> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> streams = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> frames = new ConcurrentHashMap<>();

    /** Listens on localhost at port (0: any free port). */
    public VideoService(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "video-service");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getUrl() {
        return "tcp://localhost:" + server.getLocalPort();
    }

    /** The names of the streams published to the session. */
    public List<String> getStreamNames(String sessionId) {
        return streams.getOrDefault(sessionId, new ArrayList<>());
    }

    public int getFrameCount(String sessionId) {
        return frames.getOrDefault(sessionId, new AtomicInteger()).get();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Peer peer = new Peer(server.accept());
                new Thread(() -> serve(peer), "video-peer").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Peer peer) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) handle(peer, JsonParser.parseString(line).getAsJsonObject());
        } catch (IOException ignored) {
            // the client went away
        } finally {
            leave(peer);
        }
    }

    private void handle(Peer peer, JsonObject message) {
        switch (message.get("op").getAsString()) {
            case "connect":
                peer.sessionId = message.get("session").getAsString();
                peer.data = message.get("data").getAsString();
                peer.id = UUID.randomUUID().toString();
                List<Peer> peers = sessions.computeIfAbsent(peer.sessionId, id -> new CopyOnWriteArrayList<>());
                JsonObject connected = VideoClient.message("connected");
                connected.add("connection", peer.json());
                peer.send(connected);
                for (Peer other : peers) {
                    other.send(connectionMessage("connectionCreated", peer));
                    peer.send(connectionMessage("connectionCreated", other));
                }
                peers.add(peer);
                break;
            case "signal":
                JsonObject signal = VideoClient.message("signal", "type", message.get("type").getAsString(),
                        "data", message.get("data").getAsString());
                signal.add("from", peer.json());
                String to = message.has("to") ? message.get("to").getAsString() : null;
                for (Peer other : sessions.get(peer.sessionId)) {
                    if (to == null || to.equals(other.id)) other.send(signal);
                }
                break;
            case "publish":
                String name = message.get("name").getAsString();
                streams.computeIfAbsent(peer.sessionId, id -> new CopyOnWriteArrayList<>()).add(name);
                JsonObject stream = new JsonObject();
                stream.addProperty("id", UUID.randomUUID().toString());
                stream.addProperty("name", name);
                JsonObject created = VideoClient.message("streamCreated");
                created.add("stream", stream);
                peer.send(created);
                break;
            case "frame":
                frames.computeIfAbsent(peer.sessionId, id -> new AtomicInteger()).incrementAndGet();
                break;
        }
    }

    private void leave(Peer peer) {
        if (peer.sessionId == null) return;
        List<Peer> peers = sessions.get(peer.sessionId);
        peers.remove(peer);
        for (Peer other : peers) other.send(connectionMessage("connectionDestroyed", peer));
    }

    private static JsonObject connectionMessage(String op, Peer peer) {
        JsonObject message = VideoClient.message(op);
        message.add("connection", peer.json());
        return message;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (List<Peer> peers : sessions.values()) {
            for (Peer peer : peers) peer.socket.close();
        }
    }
}
