package com.altatix.livewire.net

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.process.call
import kotlin.time.Duration.Companion.seconds

object DockerContainers : ContainerSource {
  private val processes: Processes = LocalProcesses()

  // Returns nothing when docker is absent, the daemon is down, or the call fails.
  override fun read(): List<Container> = runCatching {
    // The four-second bound keeps a hung daemon from stalling the read, and any exception becomes
    // an empty list.
    val answer = processes.call(
      ProcessSpec(
        listOf("docker", "ps", "--format", "{{.Names}}\t{{.Image}}\t{{.Ports}}\t{{.Label \"com.docker.compose.service\"}}"),
        quiet = true,
      ),
      4.seconds,
    )
    if (answer.ok) parse(answer.output) else emptyList()
  }.getOrDefault(emptyList())

  /**
   * One row per container, fields tab-separated. A row with fewer than three fields is dropped. The compose service
   * label, when present, names the container instead of its own name.
   */
  fun parse(out: String): List<Container> = out.lineSequence()
    .filter { it.isNotBlank() }
    .mapNotNull { parseLine(it) }
    .toList()

  private fun parseLine(line: String): Container? {
    val cells = line.split('\t')
    if (cells.size < 3) return null
    val ports = mutableMapOf<Int, Int>()
    for (m in PUBLISHED.findAll(cells[2])) {
      val hostFrom = m.groupValues[1].toInt()
      val hostTo = m.groupValues[2].toIntOrNull() ?: hostFrom
      val inner = m.groupValues[3].toInt()
      // A published range is expanded port by port, at most 64 ports past its first.
      for (p in hostFrom..hostTo.coerceAtMost(hostFrom + 64)) {
        // When IPv4 and IPv6 bindings publish the same host port, the first mapping is kept.
        ports.putIfAbsent(p, inner + (p - hostFrom))
      }
    }
    // A missing or blank service label falls back to the container name.
    return Container(name = cells.getOrNull(3)?.ifBlank { null } ?: cells[0], image = cells[1], ports = ports)
  }

  // 0.0.0.0:15432->5432/tcp — the shape that yields a MAPPING. Unbound "5432/tcp" is published nowhere and correctly
  // absent here.
  private val PUBLISHED = Regex("""(?:[\d.]+|\[::]|::):(\d+)(?:-(\d+))?->(\d+)(?:-(\d+))?/tcp""")
}
