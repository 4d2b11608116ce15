package com.altatix.livewire.net

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * The real [RunSocketSource], built on `lsof`: listening sockets for the process tree plus a
 * folder match, so a daemon that escaped its parent is still adopted.
 */
class LsofRunSockets(
    private val lsof: Path = LSOF,
    private val processes: Processes = LocalProcesses(),
) : RunSocketSource {
    override fun of(pid: Long?, cwd: String, startedAt: Long): RunSockets {
        if (!Files.isExecutable(lsof)) return RunSockets(setOfNotNull(pid), emptyList())

        // A pid that is no longer running gives an empty tree, which leads straight to the folder
        // match.
        val tree = pid
            ?.let { p -> ProcessHandle.of(p).map { h -> listOf(p) + h.descendants().map { it.pid() }.toList() }.orElse(emptyList()) }
            .orEmpty()

        // Listening sockets of the run's own tree; without any, fall back to a folder match (below).
        val own = if (tree.isEmpty()) emptyMap() else listening("-p", tree.joinToString(","))
        if (own.values.flatten().isNotEmpty()) return RunSockets(tree.toSet(), own.values.flatten().clean())

        // A daemon that survived the runner's exit is reparented and loses the tree. Match the world
        // to the folder the app lives in, and only to processes that started with this run.
        val self = ProcessHandle.current().pid()
        val everyone = listening().filterKeys { it != self && it !in tree }
        // One second of slack: with startedAt 10_000, a process started at 9_000 ms or later still
        // counts. A process whose start time is unreadable is dropped.
        val recent = everyone.keys.filter { p ->
            ProcessHandle.of(p).flatMap { it.info().startInstant() }
                .map { it.toEpochMilli() >= startedAt - 1000 }.orElse(false)
        }
        val cwds = if (recent.isEmpty()) emptyMap() else folders(recent)

        val root = Path.of(cwd).normalize()
        // Path.startsWith compares whole name elements, so /app/web matches /app/web/api but not
        // /app/webs. An unparsable folder counts as no match.
        val strays = recent.filter { p ->
            cwds[p]?.let { runCatching { Path.of(it).normalize().startsWith(root) }.getOrDefault(false) } ?: false
        }

        return RunSockets(
            tree.toSet() + strays,
            strays.flatMap { everyone[it].orEmpty() }.clean(),
        )
    }

    /** Drops the ports in [NOT_THE_APP], then dedupes and sorts the rest. */
    private fun List<Int>.clean() = filterNot { it in NOT_THE_APP }.distinct().sorted()

    /** Listening sockets per pid, restricted by an extra selection such as `-p <pid>` when given. */
    private fun listening(vararg selection: String): Map<Long, List<Int>> =
        lsofLines(listOf("-a", "-iTCP", "-sTCP:LISTEN", "-nP") + selection + "-Fpn")
            .mapValues { (_, names) -> names.mapNotNull { it.substringAfterLast(':').toIntOrNull() } }

    private fun folders(pids: List<Long>): Map<Long, String> =
        lsofLines(listOf("-a", "-d", "cwd", "-p", pids.joinToString(","), "-Fpn"))
            .mapNotNull { (pid, names) -> names.firstOrNull()?.let { pid to it } }
            .toMap()

    /** Runs `lsof` with [args] and parses its `-F` output; any failure yields an empty map. */
    private fun lsofLines(args: List<String>): Map<Long, List<String>> = runCatching {
        parse(processes.call(ProcessSpec(command = listOf(lsof.toString()) + args, captureOutput = true), 5.seconds).output)
    }.getOrDefault(emptyMap())

    companion object {
        val LSOF = Path.of("/usr/sbin/lsof")

        // Debugger and dev-server reload ports, never the app's own.
        val NOT_THE_APP = setOf(5005, 9229, 9230, 35729, 24678)

        /** `-F` output grouped per pid: a `p` line opens each process, its `n` lines follow. */
        fun parse(out: String): Map<Long, List<String>> = buildMap<Long, MutableList<String>> {
            var pid: Long? = null
            for (line in out.lines()) when {
                // A p line with an unreadable pid sets pid to null, so its n lines are skipped
                // until the next valid p line.
                line.startsWith("p") -> pid = line.substring(1).toLongOrNull()
                line.startsWith("n") -> pid?.let { getOrPut(it) { mutableListOf() }.add(line.substring(1)) }
            }
        }
    }
}
