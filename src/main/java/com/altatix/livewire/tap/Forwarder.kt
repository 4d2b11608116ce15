package com.altatix.livewire.tap

import com.altatix.livewire.model.CallSummary
import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.CapturedBody
import com.altatix.livewire.model.Header
import com.altatix.livewire.read.BodyText
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Forwards one request to the backend it fronts, streaming the exchange as it
 * passes and teeing the body through [TeeInput].
 *
 * The URL is built from the *incoming request line* and the configured base,
 * never from `Host`, `X-Forwarded-Host`, or anything else a caller could send.
 */
class Forwarder(
    private val target: String,
    private val client: HttpClient,
    private val keep: Int,
    private val identify: (read: (String) -> String?, replayId: Long?) -> Caller,
    private val recorder: CallRecorder,
) : HttpHandler {

    private val base: String = target.trimEnd('/')

    override fun handle(exchange: HttpExchange) {
        val began = System.nanoTime()
        // nanoTime is monotonic, so wall-clock changes never skew the duration.
        fun elapsed(): Long = (System.nanoTime() - began) / 1_000_000

        val method = exchange.requestMethod.uppercase()
        // An empty raw path is forwarded as "/".
        val path = exchange.requestURI.rawPath?.takeIf(String::isNotEmpty) ?: "/"
        val query = exchange.requestURI.rawQuery

        val read: (String) -> String? = { name -> exchange.requestHeaders.getFirst(name) }
        val requestHeaders = exchange.requestHeaders.flatMap { (name, values) ->
            values.map { value -> Header(name, value) }
        }

        // A missing or non-numeric replay header gives null, and the call is not treated as a
        // replay.
        val replayOf = exchange.requestHeaders.getFirst(HopHeaders.REPLAY)?.toLongOrNull()
        val caller = identify(read, replayOf)
        val call = recorder.started(caller, method, path, query, replayOf)

        val url = base + path + if (query == null) "" else "?$query"

        // The request body is teed as it is read.
        val requestTee = TeeInput(exchange.requestBody, keep)
        // Built lazily, so it only reads the tee after the body has been consumed.
        val requestBody: () -> CapturedBody = {
            BodyText.of(requestTee.kept(), requestTee.total, read("Content-Type"), read("Content-Encoding"))
        }

        // The one place the failure paths meet, so every one of them carries the
        // request headers and body when it writes its Call.
        fun fail(status: Int, message: String) {
            // The body the backend never read is read through the tee, so the record keeps it.
            runCatching { requestTee.transferTo(OutputStream.nullOutputStream()) }
            // Headers may already be sent or the caller gone; a failed answer must not stop the
            // call from being recorded.
            runCatching {
                val body = "Live wire: $message\n".toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            recorder.ended(
                call,
                caller,
                CallOutcome(
                    target = url,
                    requestHeaders = requestHeaders,
                    requestBody = requestBody(),
                    rawRequest = requestTee.kept(),
                    status = null,
                    responseHeaders = emptyList(),
                    responseBody = CapturedBody.NONE,
                    error = message,
                    durationMs = elapsed(),
                ),
            )
        }

        try {
            if (exchange.requestHeaders.getFirst("Upgrade") != null) {
                return fail(501, "upgrading the connection (${exchange.requestHeaders.getFirst("Upgrade")}) is not tapped yet; point this caller at the backend itself.")
            }

            val length = exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
            val chunked = exchange.requestHeaders.getFirst("Transfer-Encoding")
                ?.contains("chunked", ignoreCase = true) ?: false
            val bodyPublisher = when {
                // Passing the length makes the client send a Content-Length instead of chunking
                // the body.
                length != null && length > 0 ->
                    HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream { requestTee }, length)
                // Chunked with no length: stream until the body ends.
                length == null && chunked -> HttpRequest.BodyPublishers.ofInputStream { requestTee }
                // Content-Length: 0, or no body at all.
                else -> HttpRequest.BodyPublishers.noBody()
            }

            val forwarded = HttpRequest.newBuilder(URI.create(url)).method(method, bodyPublisher)
            requestHeaders
                .filter { (name, _) -> HopHeaders.request(name) }
                .forEach { (name, value) -> runCatching { forwarded.header(name, value) } }
            exchange.requestHeaders.getFirst("Host")?.let { host ->
                if (exchange.requestHeaders.getFirst("X-Forwarded-Host") == null) {
                    forwarded.header("X-Forwarded-Host", host)
                }
            }
            if (exchange.requestHeaders.getFirst("X-Forwarded-For") == null) {
                forwarded.header("X-Forwarded-For", exchange.remoteAddress.address.hostAddress)
            }
            if (exchange.requestHeaders.getFirst("X-Forwarded-Proto") == null) {
                forwarded.header("X-Forwarded-Proto", "http")
            }

            // ConnectException is an IOException, so it must be caught first to get its own
            // message.
            val response = try {
                client.send(forwarded.build(), HttpResponse.BodyHandlers.ofInputStream())
            } catch (e: ConnectException) {
                return fail(502, "${target} did not answer (${e.message ?: "connection refused"}). Is it running?")
            } catch (e: IOException) {
                return fail(502, "${target} broke off before answering (${e.message ?: e.javaClass.simpleName}).")
            }

            // Commit to the upstream status from here on. Response headers are
            // relayed, minus the ones that describe a connection we no longer have.
            val status = response.statusCode()
            // Every header the backend sent is kept for the record, including the ones not
            // relayed.
            val responseHeaders = headersOf(response.headers())
            responseHeaders
                .filter { (name, _) -> HopHeaders.response(name) }
                .forEach { (name, value) -> exchange.responseHeaders.add(name, value) }

            // `sendResponseHeaders` is told how the body is framed; "no body" is -1.
            val declared = response.headers().firstValueAsLong("Content-Length")
            // HEAD, 204, 304 and 1xx answers never carry a body, whatever Content-Length the
            // backend declares, so nothing is streamed for them.
            val noBody = method == "HEAD" || status == 204 || status == 304 || status in 100..199
            val responseLength = when {
                noBody -> -1L
                // JDK `HttpServer` reads a length of 0 as "chunked", so a declared empty body has
                // to become -1 or the caller would get an empty chunked body.
                declared.isPresent && declared.asLong == 0L -> -1L
                declared.isPresent -> declared.asLong
                else -> 0L // 0 = chunked
            }

            val responseTee = TeeInput(response.body(), keep)
            var streamError: String? = null
            try {
                exchange.sendResponseHeaders(status, responseLength)
                if (!noBody) {
                    val out = exchange.responseBody
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Reading through the tee is what fills the response capture; each chunk
                        // is flushed so streamed answers reach the caller as they arrive.
                        val read = responseTee.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        out.flush()
                    }
                }
            } catch (e: IOException) {
                // The caller went away, or the backend died mid-answer. Either way
                // the call was real, so it is written up below rather than dropped.
                streamError = "The answer was cut off (${e.message ?: e.javaClass.simpleName}): the caller went away, or the backend stopped sending."
            } finally {
                // Both streams are closed even when relaying the answer failed.
                runCatching { responseTee.close() }
                // Closing the response body ends the exchange's answer, including the final chunk
                // of a chunked one.
                runCatching { exchange.responseBody.close() }
            }

            // Written even when streaming failed, with streamError set.
            recorder.ended(
                call,
                caller,
                CallOutcome(
                    target = url,
                    requestHeaders = requestHeaders,
                    requestBody = requestBody(),
                    rawRequest = requestTee.kept(),
                    status = status,
                    responseHeaders = responseHeaders,
                    responseBody = BodyText.of(
                        responseTee.kept(),
                        responseTee.total,
                        response.headers().firstValue("Content-Type").orElse(null),
                        response.headers().firstValue("Content-Encoding").orElse(null),
                    ),
                    error = streamError,
                    durationMs = elapsed(),
                ),
            )
        } catch (e: InterruptedException) {
            // Record the call and restore the interrupt.
            Thread.currentThread().interrupt()
            // fail still answers and records the call after the interrupt is restored.
            fail(502, "The tap was closed while this call was in flight.")
        } catch (e: RuntimeException) {
            // A malformed upstream URI or a request the JDK rejects. Answer the
            // caller and keep the tap alive.
            fail(502, "the request could not be forwarded (${e.message ?: e.javaClass.simpleName}).")
        } finally {
            // Every path ends by releasing the exchange.
            exchange.close()
        }
    }

    /**
     * A header with several values yields one Header per value, in order.
     */
    private fun headersOf(headers: HttpHeaders): List<Header> =
        headers.map().flatMap { (name, values) ->
            values.map { value -> Header(name, value) }
        }
}
