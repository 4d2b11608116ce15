package com.altatix.livewire.tap

import com.altatix.livewire.LiveWireException
import com.sun.net.httpserver.HttpHandler
import java.io.IOException
import java.net.BindException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The taps that are open, by id.
 */
class TapRegistry(private val max: Int) : AutoCloseable {
    private val servers = ConcurrentHashMap<String, TapServer>()

    /** The tap open under [id]. */
    fun server(id: String): TapServer? = servers[id]

    /** Open a tap behind [id]. Fails when the limit is reached, or when [port] is taken. */
    suspend fun open(id: String, port: Int?, handler: HttpHandler, bothLoopbacks: Boolean): TapServer {
        // Only taps open now are counted, so closing one frees its place.
        if (servers.size >= max) {
            throw LiveWireException(409, "$max taps are open. Close one to open another.")
        }
        val server =
            runInterruptible(Dispatchers.IO) {
                try {
                    // A null port becomes 0, which binds any free port.
                    TapServer(port ?: 0, handler, bothLoopbacks)
                } catch (e: BindException) {
                    // BindException is a kind of IOException, so it must be caught first.
                    throw LiveWireException(409, "Port $port is in use. Choose another, or leave it empty for any free port.")
                } catch (e: IOException) {
                    throw LiveWireException(500, "The tap could not open: ${e.message}")
                }
            }
        servers[id] = server
        return server
    }

    /** Close the tap behind [id]. Fails when no tap is open under it. */
    suspend fun close(id: String) {
        // The tap is removed before it closes, so lookups stop finding it even while closing is
        // slow.
        val server = servers.remove(id) ?: throw LiveWireException(404, "That tap is not open.")
        runInterruptible(Dispatchers.IO) { server.close() }
    }

    override fun close() {
        // One tap failing to close does not stop the others from closing.
        servers.values.forEach { runCatching { it.close() } }
        servers.clear()
    }
}
