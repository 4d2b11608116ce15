package com.altatix.livewire

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.WireEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CallsTest {
    /**
     * A Chrome User-Agent, which is guessed as caller "Chrome", not named exactly.
     */
    private val chrome = "User-Agent" to "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36"

    /** Job 2: a call is carried both ways, named, and recorded; an upgrade is 501; a backend that is down is a recorded 502. */
    @Test
    fun `carries and records calls`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                val tap = wire.open(TapRequest(backend.url))
                // A body makes send use POST.
                val answer = send("${tap.url}/orders/7?full=1", "{\"n\":1}", "X-Wire-Caller" to "Billing")
                assertEquals(200, answer.statusCode())
                assertEquals("got POST /orders/7?full=1", answer.body())
                val seen = backend.last!!
                assertEquals("POST" to "{\"n\":1}", seen.method to seen.body)
                // The tap adds X-Forwarded-For with the client's address, loopback here.
                assertEquals("127.0.0.1", seen.header("X-Forwarded-For"))
                // X-Wire-Caller is read by the tap and not passed on.
                assertEquals(null, seen.header("X-Wire-Caller"))

                val ended = wire.ended("/orders/7").call!!
                assertEquals(200, ended.status)
                assertNotNull(ended.record)
                val billing = wire.board().callers.single { it.id == ended.caller }
                assertEquals("Billing" to true, billing.name to billing.exact)

                send("${tap.url}/", null, chrome)
                val guess = wire.board().callers.single { it.id == wire.ended("/").call!!.caller }
                assertEquals("Chrome" to false, guess.name to guess.exact)

                // A raw socket, because the JDK client does not let a request set Upgrade.
                Socket("localhost", tap.port).use { socket ->
                    socket.getOutputStream().write("GET /ws HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\n\r\n".toByteArray())
                    assertEquals("HTTP/1.1 501 Not Implemented", socket.getInputStream().bufferedReader().readLine())
                }
            }
        }
        DefaultLiveWire().use { wire ->
            val down = ServerSocket(0).use { it.localPort }
            val tap = wire.open(TapRequest("$down"))
            assertEquals(502, send("${tap.url}/x", "hi").statusCode())
            val ended = wire.ended("/x").call!!
            // A call with no answer has no status, only an error, and is still recorded with its
            // request body.
            assertEquals(null, ended.status)
            assertTrue(ended.error!!.contains("did not answer"))
            val record = wire.call(ended.record!!)
            assertEquals(ended.error to "hi", record.call.error to record.requestBody.text)
        }
    }

    /** Job 3: a recorded call is read back whole, until it is cleared or pushed out (410). */
    @Test
    fun `reads a recorded call`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire(LiveWireLimits(recordEntries = 1)).use { wire ->
                val tap = wire.open(TapRequest(backend.url))
                send("${tap.url}/a", "hello", "Content-Type" to "text/plain")
                val a = wire.ended("/a").call!!.record!!
                val record = wire.call(a)
                assertEquals("hello", record.requestBody.text)
                assertEquals("got POST /a", record.responseBody.text)
                // Names are compared exactly: the record keeps each name in the form that reached
                // the tap.
                assertTrue(record.requestHeaders.any { it.name == "Content-type" && it.value == "text/plain" })
                assertTrue(record.responseHeaders.any { it.name.equals("content-type", true) })

                send("${tap.url}/b")
                val b = wire.ended("/b").call!!.record!!
                assertEquals(410, assertFailsWith<LiveWireException> { wire.call(a) }.status)
                wire.call(b)
                wire.clear()
                // Clearing drops the records too.
                assertEquals(410, assertFailsWith<LiveWireException> { wire.call(b) }.status)
            }
        }
    }

    /** Job 4: a replay reaches the backend again as the same caller; with its tap closed it is refused. */
    @Test
    fun `replays a call`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                val tap = wire.open(TapRequest(backend.url))
                send("${tap.url}/pay", "42", "X-Wire-Caller" to "Shop")
                val first = wire.ended("/pay").call!!
                // Reset, so the next check sees only the replay.
                backend.last = null

                assertEquals(200, wire.replay(first.record!!).status)
                assertEquals("42", backend.last!!.body)
                // A replay starts a call whose replayOf is the original record.
                val again = wire.event(WireEvent.STARTED) { it.call?.replayOf == first.record }.call!!
                assertEquals(first.caller, again.caller)

                wire.close(tap.id)
                // A replay needs its tap open; with it closed the answer is 409.
                assertEquals(409, assertFailsWith<LiveWireException> { wire.replay(first.record!!) }.status)
            }
        }
    }

    /** Job 5: a follower sees the boards, then a call start and end as they happen, and is counted meanwhile. */
    @Test
    fun `follows the events`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                val types = mutableListOf<String>()
                // Stops after five events, which ends the follow.
                val follower = launch {
                    wire.follow(0).transform { page -> page.entries.forEach { emit(it.value.type) } }
                        .take(5).toList(types)
                }
                // Waits until the follower is counted, so the last check shows the count falling
                // back to 0.
                withTimeout(5_000) { while (wire.watchers.value != 1) delay(10) }
                val tap = wire.open(TapRequest(backend.url))
                send("${tap.url}/")
                withTimeout(5_000) { follower.join() }
                assertEquals(listOf("board", "board", "board", "started", "ended"), types)
                // take(5) cancels the collection, which releases the watcher.
                assertEquals(0, wire.watchers.value)
            }
        }
    }

    /** Job 6: clearing tells `cleared` and keeps the taps, but not the callers, doors and links. */
    @Test
    fun `clears`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                val tap = wire.open(TapRequest(backend.url))
                send("${tap.url}/")
                wire.ended("/")
                wire.clear()
                wire.event(WireEvent.CLEARED)
                val board = wire.board()
                // The tap is unchanged by clearing.
                assertEquals(listOf(tap), board.taps)
                assertTrue(board.callers.isEmpty() && board.doors.isEmpty() && board.links.isEmpty())
            }
        }
    }

    /** Job 9: a guess bound to a runner takes its links and names later calls; null unbinds; an unknown runner is 404. */
    @Test
    fun `matches a guessed caller`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                wire.known(listOf(Deployable("shop", "http://localhost:3000", "web"), Deployable("admin", "http://localhost:3001", "web")))
                val tap = wire.open(TapRequest(backend.url))
                send("${tap.url}/a", null, chrome)
                val guess = wire.ended("/a").call!!.caller
                // A guess id is made of its kind and platform.
                assertEquals("g:web:Chrome", guess)

                // Binding moves the guess's links to the runner and drops the guess from the
                // callers.
                val board = wire.match(guess, "shop")
                assertEquals(listOf("run:shop"), board.links.map { it.caller })
                assertFalse(board.callers.any { it.id == guess })
                send("${tap.url}/b", null, chrome)
                assertEquals("run:shop", wire.ended("/b").call!!.caller)

                // null unbinds, so later calls are guessed again.
                wire.match(guess, null)
                send("${tap.url}/c", null, chrome)
                assertEquals(guess, wire.ended("/c").call!!.caller)
                assertEquals(404, assertFailsWith<LiveWireException> { wire.match(guess, "nobody") }.status)
            }
        }
    }
}
