package com.altatix.livewire

import com.altatix.livewire.front.PortMove
import com.altatix.livewire.model.TapRequest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.net.ConnectException
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TapsTest {

    /** Job 1: a tap listens in front of its backend and stands on the board; bad input is refused. */
    @Test
    fun `opens a tap`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                val tap = wire.open(TapRequest(backend.url))
                // The tap's name ends with the backend's port.
                assertEquals(backend.url.substringAfterLast(':'), tap.name.substringAfterLast(':'))
                assertEquals("got GET /x", send("${tap.url}/x").body())
                assertEquals(listOf(tap), wire.board().taps)
                // An https target with no port gets 443; opening does not need the backend to
                // answer.
                assertEquals("localhost:443", wire.open(TapRequest("https://localhost")).name)

                // Only http and https targets are taken.
                assertEquals(400, assertFailsWith<LiveWireException> { wire.open(TapRequest("ftp://nowhere")) }.status)
                // A port above 65535 is refused.
                assertEquals(400, assertFailsWith<LiveWireException> { wire.open(TapRequest("8080", port = 70000)) }.status)
                val free = ServerSocket(0).use { it.localPort }
                // A tap whose port is its own target is refused with 400.
                val itself = assertFailsWith<LiveWireException> { wire.open(TapRequest("http://127.0.0.1:$free", port = free)) }
                assertEquals(400, itself.status)
                // A port another tap holds gives 409.
                assertEquals(409, assertFailsWith<LiveWireException> { wire.open(TapRequest(backend.url, port = tap.port)) }.status)
            }
        }
    }

    /** Job 1: past the limit of taps, a tap is refused. */
    @Test
    fun `refuses too many taps`() = runBlocking<Unit> {
        // One tap at most. A bare port number is a target, and nothing need listen there.
        DefaultLiveWire(LiveWireLimits(maxTaps = 1)).use { wire ->
            wire.open(TapRequest("8080"))
            assertEquals(409, assertFailsWith<LiveWireException> { wire.open(TapRequest("8081")) }.status)
        }
    }

    /** Job 7: a closed tap leaves the board and its port; one not open is 404. */
    @Test
    fun `closes a tap`() = runBlocking<Unit> {
        DefaultLiveWire().use { wire ->
            val tap = wire.open(TapRequest("8080", name = "shop"))
            assertEquals("shop", tap.name)
            // close gives an empty list here.
            assertEquals(emptyList(), wire.close(tap.id))
            assertEquals(emptyList(), wire.board().taps)
            // The port is released, so connecting is refused.
            assertFailsWith<ConnectException> { send(tap.url) }
            assertEquals(404, assertFailsWith<LiveWireException> { wire.close(tap.id) }.status)
        }
    }

    /** Job 12: shutting down stops every tap and ends every follower. */
    @Test
    fun `shuts down`() = runBlocking<Unit> {
        val wire = DefaultLiveWire()
        val tap = wire.open(TapRequest("8080"))
        val follower = launch { wire.follow(0).collect {} }
        // Waits until the follower is counted before shutting down.
        withTimeout(5_000) { while (wire.watchers.value == 0) kotlinx.coroutines.delay(10) }
        wire.close()
        // Shutting down ends the follow flow, so collect returns.
        withTimeout(5_000) { follower.join() }
        assertEquals(0, wire.watchers.value)
        assertFailsWith<ConnectException> { send(tap.url) }
    }

    /** Job 13: a port moves in the arguments, the command and the environment. */
    @Test
    fun `moves a port on paper`() {
        // Only whole 8080 numbers move: "18080" and "80801" stay, while "8080.5" becomes "9090.5".
        // PORT is matched after trimming, and SERVER_PORT is added although it was not given.
        val moved = PortMove.move(
            listOf("--port=8080", "http://localhost:8080/api", "18080", "8080.5"),
            "serve -p 8080",
            mapOf("PORT" to " 8080 ", "OTHER" to "80801"),
            8080,
            9090,
        )
        assertEquals(listOf("--port=9090", "http://localhost:9090/api", "18080", "9090.5"), moved.args)
        assertEquals("serve -p 9090", moved.command)
        assertEquals("9090", moved.env["PORT"])
        assertEquals("80801", moved.env["OTHER"])
        assertEquals("9090", moved.env["SERVER_PORT"])
    }
}
