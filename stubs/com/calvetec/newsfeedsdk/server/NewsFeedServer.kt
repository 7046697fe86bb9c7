// Stands in for the outside news server: answers the feed SDK's calls from news_feed_data.json.
package com.calvetec.newsfeedsdk.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class NewsFeedServer(private val requestedPort: Int = 8765, dataFile: File = File(DATA_FILE)) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val users = HashMap<String, JsonObject>()
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://localhost:$port/"

    fun start(): NewsFeedServer {
        server = HttpServer.create(InetSocketAddress("localhost", requestedPort), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    fun user(id: String): JsonObject = users.getOrPut(id) {
        JsonObject().apply {
            addProperty("id", id)
            add("interests", JsonArray())
            add("languages", JsonArray())
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val answer: JsonElement? = when {
            path.size == 2 && path[0] == "users" -> userResponse(user(path[1]))
            path.size == 3 && path[0] == "users" && path[2] == "personalization" -> {
                val body = JsonParser.parseString(exchange.requestBody.bufferedReader().readText()).asJsonObject
                val user = user(path[1])
                synchronized(this) {
                    user.add("interests", body.getAsJsonArray("interests"))
                    user.add("languages", body.getAsJsonArray("languages"))
                }
                userResponse(user)
            }
            path == listOf("interests") -> JsonObject().apply { add("interestList", data.get("interests")) }
            path == listOf("languages") -> data.get("languages")
            path == listOf("feeds") -> feeds(query)
            path == listOf("posts", "tag") -> cards(posts().filter { post ->
                (post.getAsJsonArray("hashtags") ?: JsonArray()).any { it.asString.equals(query["tag"], true) }
            })
            else -> null
        }
        val bytes = answer?.toString()?.toByteArray() ?: "{}".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun userResponse(user: JsonObject) = JsonObject().apply { add("user", user) }

    private fun posts() = data.getAsJsonArray("posts").map { it.asJsonObject }

    private fun strings(user: JsonObject, key: String) = user.getAsJsonArray(key).map { it.asString }

    /** The user's interests and languages choose the posts; none chosen means all. */
    private fun feeds(query: Map<String, String>): JsonObject {
        val user = user(query["userId"] ?: "")
        val interests = strings(user, "interests")
        val languages = strings(user, "languages")
        val interest = query["interest"] ?: FOR_YOU
        val page = query["page"]?.toIntOrNull() ?: 0
        val matching = posts().filter { post ->
            val postInterest = post.get("interest")?.asString
            val postLanguage = post.get("language")?.asString
            post.get("feedType").asString == (query["feed_type"] ?: "feed") &&
                (postInterest == null || postInterest == interest ||
                    interest == FOR_YOU && (interests.isEmpty() || postInterest in interests)) &&
                (postLanguage == null || languages.isEmpty() || postLanguage in languages)
        }
        return cards(matching.drop(page * PAGE_SIZE).take(PAGE_SIZE))
    }

    private fun cards(posts: List<JsonObject>) = JsonObject().apply {
        add("cards", JsonArray().apply { posts.forEach { add(it) } })
    }

    companion object {
        const val DATA_FILE = "stubs/com/calvetec/newsfeedsdk/server/news_feed_data.json"
        const val FOR_YOU = "For You"
        const val PAGE_SIZE = 5

        @JvmStatic
        fun main(args: Array<String>) {
            val server = NewsFeedServer(args.getOrNull(0)?.toInt() ?: 8765).start()
            println("News feed stand-in at ${server.baseUrl}")
        }
    }
}
