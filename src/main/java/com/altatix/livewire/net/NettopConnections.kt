package com.altatix.livewire.net

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Per-connection TCP table from macOS `nettop`.
 *
 * Output shape: a section header line `name.pid,…`, then one connection per following
 * line whose FIRST cell is `tcp4 local<->remote` or `tcp6 local<->remote`, with the
 * byte counts in cells 1–2. Only connections with both ends on loopback are kept.
 */
class NettopConnections(
    private val nettop: Path = NETTOP,
    private val processes: Processes = LocalProcesses(),
) : ConnectionSource {

    override val available: Boolean get() = Files.isExecutable(nettop)

    /**
     * Any failure, including a missing binary, a timeout or a parse error, yields an empty list,
     * so "no connections" and "could not read" look the same to callers.
     */
    override fun read(): List<Connection> = if (!available) emptyList()
    else runCatching<List<Connection>> {
        val out = processes.call(
            ProcessSpec(
                listOf(nettop.toString(), "-L", "1", "-m", "tcp", "-n", "-x", "-J", "bytes_in,bytes_out"),
                mergeStderr = true,
            ),
            timeout = 5.toDuration(DurationUnit.SECONDS),
        ).output
        // Stderr is merged in, so any stray non-tcp line is read as a section header and resets
        // the owner.
        parse(out)
    }.getOrElse { emptyList() }

    companion object {
        fun parse(out: String): List<Connection> {
            val connections = mutableListOf<Connection>()
            var pid: Long? = null
            var name: String = ""
            for (line in out.lineSequence()) {
                val cells = line.split(',')
                val key = cells.firstOrNull().orEmpty()
                if (key.isEmpty()) continue
                if (!key.startsWith("tcp4 ") && !key.startsWith("tcp6 ")) {
                    // Section header: `name.pid` (name may itself contain dots).
                    val dot = key.lastIndexOf('.')
                    // A header without a numeric suffix leaves pid null, and its connection lines
                    // are skipped until the next valid header.
                    pid = if (dot > 0) key.substring(dot + 1).toLongOrNull() else null
                    name = if (dot > 0) key.substring(0, dot) else key
                    continue
                }
                val ownerPid = pid ?: continue
                val six = key.startsWith("tcp6")
                // Drops the five-character `tcp4 ` or `tcp6 ` prefix.
                val ends = key.substring(5).split("<->")
                if (ends.size != 2) continue
                val local = endpoint(ends[0], six) ?: continue
                val remote = endpoint(ends[1], six) ?: continue
                if (!(loopback(local.first) && loopback(remote.first))) continue
                // Missing or non-numeric byte cells count as 0.
                connections += Connection(
                    pid = ownerPid,
                    process = name,
                    local = local.second,
                    remote = remote.second,
                    bytesIn = cells.getOrNull(1)?.toLongOrNull() ?: 0,
                    bytesOut = cells.getOrNull(2)?.toLongOrNull() ?: 0,
                )
            }
            return connections
        }

        // `addr:port` (IPv4) or `addr.port` (IPv6); the port is the span after the LAST
        // separator, and brackets around the host are stripped.
        private fun endpoint(text: String, six: Boolean): Pair<String, Int>? {
            val cut = if (six) text.lastIndexOf('.') else text.lastIndexOf(':')
            // Rejects a missing separator and an empty host.
            if (cut <= 0) return null
            val port = text.substring(cut + 1).toIntOrNull() ?: return null
            val host = text.substring(0, cut).removePrefix("[").removeSuffix("]")
            return host to port
        }

        /**
         * The `127.` prefix accepts the whole 127.x.x.x range.
         */
        private fun loopback(host: String): Boolean =
            host.startsWith("127.") || host == "::1" || host == "localhost" || host == "::ffff:127.0.0.1"

        val NETTOP: Path = Path.of("/usr/bin/nettop")
    }
}
