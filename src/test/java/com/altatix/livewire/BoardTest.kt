package com.altatix.livewire

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetFlow
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire
import com.altatix.livewire.model.Role
import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.WireEvent
import com.altatix.livewire.scene.WireScenes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BoardTest {

    /** Job 11: after one call the scene holds caller, endpoint and API in their columns, linked in that order. */
    @Test
    fun `reads the board`() = runBlocking<Unit> {
        Backend().use { backend ->
            DefaultLiveWire().use { wire ->
                assertEquals("Nothing runs yet.", wire.board().scene.subtitle)
                val tap = wire.open(TapRequest(backend.url, name = "orders"))
                // X-Wire-Caller names the caller outright, giving the id "d:Billing".
                send("${tap.url}/orders/12", null, "X-Wire-Caller" to "Billing")
                // Waits for the call to end, so the board holds it.
                wire.ended("/orders/12")

                val scene = wire.board().scene
                assertEquals("1 caller, 1 endpoint, 1 API", scene.subtitle)
                val columns = scene.blocks.associate { it.block.id to it.cell.x }
                val door = wire.board().doors.single()
                assertEquals("/orders/{id}", door.route)
                assertEquals(mapOf("d:Billing" to WireScenes.CALLER_X, door.id to WireScenes.DOOR_X, "tap:${tap.id}" to WireScenes.BACKEND_X), columns)
                assertEquals(setOf("d:Billing" to door.id, door.id to "tap:${tap.id}"), scene.links.map { it.from to it.to }.toSet())
                assertEquals(listOf("zone:tap:${tap.id}"), scene.steps.single().zones)
            }
        }
    }

    /** Job 8: an API runner gets an automatic tap beside its port, renamed and closed with it, and kept closed once declined. */
    @Test
    fun `tells the runners`() = runBlocking<Unit> {
        DefaultLiveWire().use { wire ->
            val beside = (30_000..40_000).first { p -> runCatching { ServerSocket(p).close() }.isSuccess }
            val api = Deployable("orders", "http://localhost:${beside - 10_000}", "api", run = "r1")
            wire.known(listOf(api))
            val tap = wire.board().taps.single()
            assertEquals(beside to true, tap.port to tap.auto)

            // The same run under a new name renames its tap rather than opening another.
            wire.known(listOf(api.copy(name = "billing")))
            assertEquals(listOf("billing"), wire.board().taps.map { it.name })
            // A runner no longer known loses its automatic tap.
            wire.known(emptyList())
            assertEquals(emptyList(), wire.board().taps)

            wire.known(listOf(api))
            // Closing the tap by hand declines it, so the same runner known again gets no tap.
            wire.close(wire.board().taps.single().id)
            wire.known(listOf(api))
            assertEquals(emptyList(), wire.board().taps)
        }
    }

    /** Job 10: peers and wires reach the board; only flows that moved bytes are told. */
    @Test
    fun `reports traffic`() = runBlocking<Unit> {
        DefaultLiveWire().use { wire ->
            val peers = listOf(NetPeer("pg", "Postgres", Role.DATABASE, "PostgreSQL", listOf(5432)))
            val wires = listOf(NetWire("w1", "run:api", "pg", 2))
            // event() returns the first TRAFFIC event. This shows the all-zero report told
            // nothing, and the next told only the flow that moved bytes.
            wire.traffic(peers, wires, listOf(NetFlow("w1", 0, 0, 1)))
            wire.traffic(peers, wires, listOf(NetFlow("w1", 0, 0, 2), NetFlow("w1", 10, 0, 3)))
            assertEquals(peers to wires, wire.board().peers to wire.board().wires)
            // The logo comes from the peer's product label "PostgreSQL".
            assertTrue(wire.board().scene.blocks.any { it.block.id == "pg" && it.block.logo == "postgresql" })
            assertEquals(listOf(NetFlow("w1", 10, 0, 3)), wire.event(WireEvent.TRAFFIC).traffic)
        }
    }
}
