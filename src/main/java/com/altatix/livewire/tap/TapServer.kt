package com.altatix.livewire.tap

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The loopback door one tap listens on, and the executor that serves it.
 */
class TapServer(port: Int, handler: HttpHandler, bothLoopbacks: Boolean = false) : AutoCloseable {
    /**
     * Each exchange gets a virtual thread. Both loopbacks share this executor.
     */
    private val executor = Executors.newVirtualThreadPerTaskExecutor()
    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The IPv6 loopback on the same port, when asked for and it could be bound. */
    private val six: HttpServer? =
        if (!bothLoopbacks) null
        else
            try {
                // This uses the port the first server actually got, so asking for port 0 still
                // gives one port on both loopbacks.
                HttpServer.create(
                    InetSocketAddress(InetAddress.getByName("::1"), server.address.port),
                    0,
                )
            } catch (e: IOException) {
                // Without an IPv6 loopback, the tap listens on the first address only.
                null
            }

    init {
        listOfNotNull(server, six).forEach {
            it.executor = executor
            it.createContext("/", handler)
            it.start()
        }
    }

    /** The port the tap is listening on. */
    val port: Int
        get() = server.address.port

    override fun close() {
        // stop(0) does not wait for exchanges in progress. shutdownNow then interrupts their
        // handlers.
        server.stop(0)
        six?.stop(0)
        executor.shutdownNow()
    }
}
