// Stand-in, not the real thing: a client of the local video service stand-in (VideoService), one
// JSON object per line over TCP. The stand-in OpenTok Session talks through it; the start command
// and tests open a control connection with it to send live_debug and read live_logs_android.
package stubs.video;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class VideoClient implements Closeable {
    /** The connection data that marks a control connection. */
    private static final String CONTROL_DATA = "{\"role\":\"control\"}";

    /** Socket work runs here, off the caller's thread and in order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Consumer<JsonObject> listener;
    /** A control connection's messages, for awaitSignal. */
    private BlockingQueue<JsonObject> received;
    private Socket socket;
    private PrintWriter out;

    /**
     * Connects to url (tcp://host:port) in the background. The service's messages go to listener
     * on the reader thread; a failure arrives as {"op":"error","message":…}.
     */
    public VideoClient(String url, Consumer<JsonObject> listener) {
        this.listener = listener;
        io.execute(() -> {
            try {
                URI uri = URI.create(url);
                socket = new Socket(uri.getHost(), uri.getPort());
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                Thread reader = new Thread(this::read, "video-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                listener.accept(message("error", "message", e.toString()));
            }
        });
    }

    /** Opens a control connection to a session; its messages queue up for awaitSignal. */
    public static VideoClient control(String url, String sessionId) {
        BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
        VideoClient client = new VideoClient(url, queue::add);
        client.received = queue;
        client.connect(sessionId, CONTROL_DATA);
        return client;
    }

    public static JsonObject message(String op, String... keysAndValues) {
        JsonObject message = new JsonObject();
        message.addProperty("op", op);
        for (int i = 0; i < keysAndValues.length; i += 2) message.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return message;
    }

    /** Dropped once closed, as a disconnected client sends nothing. */
    public void send(JsonObject message) {
        if (!io.isShutdown()) io.execute(() -> out.println(message));
    }

    public void connect(String sessionId, String data) {
        send(message("connect", "session", sessionId, "data", data));
    }

    /** Signals one connection, or every connection of the session when to is null. */
    public void signal(String type, String data, String to) {
        JsonObject message = message("signal", "type", type, "data", data);
        if (to != null) message.addProperty("to", to);
        send(message);
    }

    /** Asks the live chats of the session to turn their AR logging on or off. */
    public void sendLiveDebug(boolean enabled) {
        signal("live_debug", "{\"origin\":\"control\",\"enabled\":" + enabled + "}", null);
    }

    /** The data of the next signal of this type, or null after timeoutMs. */
    public String awaitSignal(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        JsonObject message;
        while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.get("op").getAsString().equals("signal") && message.get("type").getAsString().equals(type)) {
                return message.get("data").getAsString();
            }
        }
        return null;
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) listener.accept(JsonParser.parseString(line).getAsJsonObject());
        } catch (IOException e) {
            if (!socket.isClosed()) listener.accept(message("error", "message", e.toString()));
        }
    }

    @Override
    public void close() {
        io.execute(() -> {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        });
        io.shutdown();
    }
}
