package com.altatix.livewire.tap

import com.altatix.livewire.LiveWireException
import com.altatix.livewire.journal.Recorded
import com.altatix.livewire.model.ReplayResult
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Sends a recorded call again, on its own thread, against the tap it came through.
 */
internal class Replayer(private val client: HttpClient) {

    /**
     * Send the call again. Fails when the tap has since closed, or kept only part of the body.
     */
    suspend fun replay(record: Long, kept: Recorded, tap: TapServer?): ReplayResult {
        // A tap that has closed has no port left to send to, so nothing can be replayed through
        // it.
        val call = kept.record.call
        if (tap == null) throw LiveWireException(409, "The tap this call went through is closed.")
        // Fewer bytes kept than the body held means sending the kept part would be a different
        // request.
        if (kept.record.requestBody.kept < kept.record.requestBody.size) {
            throw LiveWireException(
                409,
                "Only the first ${kept.record.requestBody.kept} of ${kept.record.requestBody.size} " +
                    "bytes of its body were kept, so it cannot be sent again as it was.",
            )
        }
        // A null query adds nothing to the path, not even the "?".
        val qs = call.query?.let { "?$it" }.orEmpty()
        val url = "http://localhost:${tap.port}${call.path}$qs"
        val body =
            if (kept.rawRequest.isEmpty()) HttpRequest.BodyPublishers.noBody()
            else HttpRequest.BodyPublishers.ofByteArray(kept.rawRequest)
        val request =
            HttpRequest.newBuilder(URI.create(url))
                .method(call.method, body)
                .timeout(Duration.ofSeconds(60))
        // The client's builder refuses some header names with an exception, so each header is
        // added on its own and a refused one is dropped.
        kept.record.requestHeaders.filter { HopHeaders.request(it.name) }.forEach {
            runCatching { request.header(it.name, it.value) }
        }
        // Marks the request as a replay of the given record.
        request.header(HopHeaders.REPLAY, record.toString())
        // Cancelling the coroutine interrupts the blocking send.
        return runInterruptible(Dispatchers.IO) {
            try {
                val sent = client.send(request.build(), HttpResponse.BodyHandlers.discarding())
                ReplayResult(status = sent.statusCode())
            } catch (e: IOException) {
                ReplayResult(status = null, error = e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
