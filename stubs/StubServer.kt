// Stand-in for the sync server, which can't be had here: it keeps every table's rows in memory and
// answers the wire protocol that ApiClient speaks (POST /{table}, GET /{table}). It is not the real
// server; tests start it in-process on port 0, and `main` takes a port.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(port: Int) {
    init {
        // Without TCP_NODELAY each answer waits some 40 ms for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true")
    }

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val tables = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    private var version = 0L
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }
    val url get() = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    private fun key(row: Map<String, Any?>) = row["kode"] ?: row["no_trx"]

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val rows = tables.getOrPut(exchange.requestURI.path.trim('/')) { mutableListOf() }
        val answer = when (exchange.requestMethod) {
            "POST" -> {
                val posted: List<Map<String, Any?>> = gson.fromJson(
                    exchange.requestBody.reader(), object : TypeToken<List<Map<String, Any?>>>() {}.type
                )
                val keys = posted.map(::key).toSet()
                rows.removeAll { key(it) in keys }
                posted.forEach { rows += it + ("version" to ++version) }
                "{}"
            }
            "GET" -> list(rows, query(exchange.requestURI.rawQuery))
            else -> return exchange.sendResponseHeaders(405, -1)
        }.toByteArray()
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private fun query(raw: String?) = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }

    /** Each filter applies only when given; newest version first; one page when `page` is given. */
    private fun list(rows: List<Map<String, Any?>>, q: Map<String, String>): String {
        fun given(name: String, test: (String) -> Boolean) = q[name]?.let(test) ?: true
        val matches = rows.filter { row ->
            val tanggal = row["tanggal"] as String?
            given("since") { row["version"] as Long > it.toLong() } &&
                given("no_trx") { row["no_trx"] == it } &&
                given("search") { row["no_trx"].toString().contains(it) } &&
                given("from") { tanggal != null && tanggal >= it } &&
                given("to") { tanggal != null && tanggal <= it }
        }.sortedByDescending { it["version"] as Long }
        val page = q["page"]?.toInt() ?: return gson.toJson(mapOf("items" to matches, "total_pages" to 1))
        val size = q["page_size"]!!.toInt()
        return gson.toJson(mapOf(
            "items" to matches.drop((page - 1) * size).take(size),
            "total_pages" to (matches.size + size - 1) / size
        ))
    }
}

fun main(args: Array<String>) {
    println("Stub sync server listening on ${StubServer(args.firstOrNull()?.toInt() ?: 8080).url}")
}
