package com.altatix.livewire

import com.altatix.livewire.model.WireEvent
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** A backend on loopback: answers every call with 200 and what it got, and keeps the last request. */
class Backend : AutoCloseable {
    /**
     * The header lookup reads the exchange's headers, which match names in any case.
     */
    class Seen(val method: String, val uri: String, val body: String, val header: (String) -> String?)

    /**
     * Port 0 lets the system choose a free port. Backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Written on the server's thread, read on the test's.
     */
    @Volatile var last: Seen? = null

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
            val headers = exchange.requestHeaders
            last = Seen(exchange.requestMethod, exchange.requestURI.toString(), body) { headers.getFirst(it) }
            val answer = "got ${exchange.requestMethod} ${exchange.requestURI}".toByteArray()
            exchange.responseHeaders.set("Content-Type", "text/plain")
            // Fixed length, matching the bytes written next.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            // Closing the body ends the exchange.
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

/** HTTP/1.1: the JDK's HTTP/2 client sends `Upgrade: h2c`, which a tap answers with 501. */
private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

fun send(url: String, body: String? = null, vararg headers: Pair<String, String>): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI.create(url))
        .method(if (body == null) "GET" else "POST", body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
    headers.forEach { (name, value) -> request.header(name, value) }
    // Throws ConnectException when nothing listens, which the tap tests rely on.
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
}

/** The first event of [type] that [where] accepts, from the start of the journal. */
suspend fun LiveWire.event(type: String, where: (WireEvent) -> Boolean = { true }): WireEvent = withTimeout(5_000) {
    // follow(0) starts at the head of the journal, so events from before this call are found. The
    // timeout fails the test instead of letting it hang.
    follow(0).transform { page -> page.entries.forEach { emit(it.value) } }.first { it.type == type && where(it) }
}

/** The `ended` event of the call to [path]. */
suspend fun LiveWire.ended(path: String): WireEvent = event(WireEvent.ENDED) { it.call?.path == path }

