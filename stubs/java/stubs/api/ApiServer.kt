// A stand-in for the app's API server, not the real thing: a small local HTTP server that answers
// every call BalconyApiService makes from what it has been sent (permissions, events, chat posts),
// plus admin routes to create an event (POST admin/events) and read its chat (GET admin/events/{id}/chat).
package stubs.api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer private constructor(private val server: HttpServer) {

    private val events = ConcurrentHashMap<String, JsonObject>()
    private val chatPosts = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val permissions = ConcurrentHashMap<String, JsonObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Stores an event ({event_id?, name, focus_points}); a missing event_id gets a new one. */
    fun createEvent(event: JsonObject): JsonObject {
        if (!event.has("event_id")) event.addProperty("event_id", UUID.randomUUID().toString())
        events[event["event_id"].asString] = event
        chatPosts.putIfAbsent(event["event_id"].asString, CopyOnWriteArrayList())
        return event
    }

    fun chatPosts(eventId: String): List<JsonObject>? = chatPosts[eventId]

    fun permissions(userId: String): JsonObject? = permissions[userId]

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val segments = ex.requestURI.path.trim('/').split('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val event = if (segments[0] == "events" && segments.size > 1) events[segments[1]] else null
        val answer: JsonElement? = when {
            ex.requestMethod == "PUT" && segments == listOf("permissions") -> readJson(ex).also {
                permissions[it["user_id"].asString] = it
            }
            ex.requestMethod == "POST" && segments == listOf("admin", "events") -> createEvent(readJson(ex))
            ex.requestMethod == "GET" && segments.size == 4 && segments[0] == "admin" && segments[3] == "chat" ->
                chatPosts[segments[2]]?.let { posts -> JsonArray().apply { posts.forEach { add(it) } } }
            event == null -> null
            ex.requestMethod == "GET" && segments.size == 2 -> event
            ex.requestMethod == "GET" && segments.size == 3 && segments[2] == "live" && query["user_id"] != null -> JsonObject().apply {
                addProperty("api_key", API_KEY)
                addProperty("session_id", "session-${segments[1]}")
                addProperty("token", "token:${query["user_id"]}:session-${segments[1]}")
            }
            ex.requestMethod == "POST" && segments.size == 3 && segments[2] == "chat" -> postChat(ex, segments[1])
            else -> null
        }
        val bytes = (answer?.toString() ?: """{"error":"not found"}""").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (answer == null) HttpURLConnection.HTTP_NOT_FOUND else HttpURLConnection.HTTP_OK, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun readJson(ex: HttpExchange): JsonObject =
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    /** Keeps the text parts and, for file parts, their file name, type and size. */
    private fun postChat(ex: HttpExchange, eventId: String): JsonObject {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        // ISO-8859-1 maps each byte to one char, so sizes and bytes survive the split.
        val chunks = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1).split("--$boundary")
        val post = JsonObject()
        for (chunk in chunks.drop(1).dropLast(1)) {
            val headers = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("""name="([^"]*)"""").find(headers)!!.groupValues[1]
            val filename = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
            if (filename == null) {
                post.addProperty(name, content.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8))
            } else {
                post.add(name, JsonObject().apply {
                    addProperty("filename", filename)
                    addProperty("content_type", Regex("""Content-Type: (\S+)""").find(headers)?.groupValues?.get(1))
                    addProperty("size", content.length)
                })
            }
        }
        chatPosts.getValue(eventId).add(post)
        return JsonObject().apply {
            addProperty("id", post["id"].asString)
            addProperty("status", "received")
            addProperty("event_id", eventId)
        }
    }

    companion object {
        const val API_KEY = "local-video-key"

        /** Starts on the loopback address; port 0 takes any free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): ApiServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val api = ApiServer(http)
            http.createContext("/") { api.handle(it) }
            http.start()
            return api
        }

        /** Start command: `ApiServer [port]` (default 8090, the app's default base URL). */
        @JvmStatic
        fun main(args: Array<String>) {
            val api = start(args.getOrNull(0)?.toInt() ?: 8090)
            println("API server stand-in listening at ${api.url}")
        }
    }
}
