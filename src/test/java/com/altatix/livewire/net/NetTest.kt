package com.altatix.livewire.net

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.Role
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.*
import org.junit.jupiter.api.Test

class NetTest {
    /**
     * This JVM's pid, which the live nettop row must carry.
     */
    private val self = ProcessHandle.current().pid()

    /** The stand-in docker's rows become containers with their ports; a failing docker gives none. */
    @Test
    fun dockerReadsRowsAndNothingWhenItFails() {
        // The variable names the file whose rows docker prints here. If it is unset, Path.of gets
        // null and throws.
        val rows = Path.of(System.getenv("LIVEWIRE_DOCKER_PS"))
        Files.writeString(
            rows,
            "web\tnginx:1\t0.0.0.0:8000-8001->80-81/tcp\t\n" +
                "shop-db-1\tpostgres:16\t0.0.0.0:15432->5432/tcp, :::15432->5432/tcp\tdb\n",
        )
        assertEquals(
            listOf(
                Container("web", "nginx:1", mapOf(8000 to 80, 8001 to 81)),
                Container("db", "postgres:16", mapOf(15432 to 5432)),
            ),
            DockerContainers.read(),
        )
        // Without the file docker fails, and read gives no containers.
        Files.delete(rows)
        assertEquals(emptyList(), DockerContainers.read())
    }

    /** A run's own listening port is found, and a debugger port is left out. */
    @Test
    fun lsofFindsTheRunsPortButNotItsDebuggerPort() {
        // The child listens on a port of its own, then on the first NOT_THE_APP port it can bind.
        // It prints both and waits on stdin to stay alive.
        val script = """
            import socket, sys
            def listen(port):
                s = socket.socket(); s.bind(("127.0.0.1", port)); s.listen(); return s
            own = listen(0)
            for p in sys.argv[1:]:
                try: other = listen(int(p)); break
                except OSError: pass
            print(own.getsockname()[1], other.getsockname()[1], flush=True)
            sys.stdin.read()
        """.trimIndent()
        // Taken before the child starts, so its start falls after this time.
        val startedAt = System.currentTimeMillis()
        val ports = LsofRunSockets.NOT_THE_APP.map { it.toString() }
        val child = ProcessBuilder(listOf("python3", "-c", script) + ports).start()
        try {
            val (own, other) = child.inputReader().readLine().split(' ').map { it.toInt() }
            // Checks that the child really holds one of the excluded ports.
            assertTrue(other in LsofRunSockets.NOT_THE_APP)
            val sockets = LsofRunSockets(Path.of("/usr/bin/lsof"))
                .of(child.pid(), System.getProperty("user.dir"), startedAt)
            assertTrue(child.pid() in sockets.pids)
            // Only the child's own port is reported, not the excluded one.
            assertEquals(listOf(own), sockets.ports)
        } finally {
            // Waits for the killed child, so its ports are free for later tests.
            child.destroyForcibly().waitFor()
        }
    }

    /** A live loopback connection of this JVM is read through the stand-in nettop. */
    @Test
    fun nettopReadsALiveLoopbackConnection() {
        val nettop = Path.of(System.getProperty("user.dir"), "stubs/bin/nettop")
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { client ->
                server.accept().use {
                    // Either end may appear as local, so the ends are compared as a set.
                    val ends = setOf(client.localPort, server.localPort)
                    assertTrue(NettopConnections(nettop).read().any { it.pid == self && setOf(it.local, it.remote) == ends })
                }
            }
        }
    }

    /** Only connections with both ends on loopback are kept. */
    @Test
    fun nettopParseKeepsLoopbackOnly() {
        // A "process.pid," line, then connections with bytes in and out. The second connection
        // leaves loopback and is dropped.
        val out = "curl.4242,\n" +
            "tcp4 127.0.0.1:50000<->127.0.0.1:8080,10,20,\n" +
            "tcp4 192.168.1.5:50001<->93.184.216.34:443,30,40,\n"
        assertEquals(listOf(Connection(4242, "curl", 50000, 8080, 10, 20)), NettopConnections.parse(out))
    }

    /** A browser, an emulator running one Android app, and an unknown process are told apart. */
    @Test
    fun defaultIdentifiersNameBrowserEmulatorAndNothingElse() {
        fun peer(process: String, mobiles: List<Deployable> = emptyList()) =
            ClientIdentifiers.DEFAULT.identify(Connection(self, process, 50000, 8080, 0, 0), mobiles)
        // A Chrome helper process is the web guess for Chrome.
        assertEquals(NetPeer("g:web:Chrome", "Chrome", Role.WEB), peer("Google Chrome Helper"))
        val shop = Deployable("Shop", "http://localhost:8080", platform = "android")
        // An emulator with one Android runner is taken to be that runner.
        assertEquals(NetPeer("run:Shop", "Shop", Role.MOBILE), peer("qemu-system-aarch64", listOf(shop)))
        // An unknown process gives no peer.
        assertNull(peer("java"))
    }
}
