package com.altatix.livewire.net

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.Role
import java.nio.file.Path

/**
 * The rules that name a connection's CLIENT. The first to recognize it wins.
 */
class ClientIdentifiers(private val identifiers: List<ClientIdentifier>) : ClientIdentifier {
  /**
   * List order is precedence. If no rule matches, including with an empty list, the result is
   * null.
   */
  override fun identify(connection: Connection, mobiles: List<Deployable>): NetPeer? =
    identifiers.firstNotNullOfOrNull { it.identify(connection, mobiles) }

  companion object {
    // Browsers are matched by process-name prefix, which every tab shares, so the peer names the browser, not a tab.
    private val BROWSERS = listOf(
      "Google Chrome" to "Chrome", "Chromium" to "Chrome", "Brave Browser" to "Brave",
      "Microsoft Edge" to "Edge", "Arc" to "Arc",
      "firefox" to "Firefox", "Safari" to "Safari", "com.apple.WebKit" to "Safari",
    )
    /**
     * Prefixes match case-insensitively, and the first listed match wins, so list order settles
     * overlapping names.
     */
    val BROWSER = ClientIdentifier { connection, _ ->
      BROWSERS.firstOrNull { (prefix, _) -> connection.process.startsWith(prefix, ignoreCase = true) }
        ?.let { (_, browser) -> NetPeer("g:web:$browser", browser, Role.WEB) }
    }

    // The Android emulator runs as qemu. It is named after the launched deployable when exactly one is not iOS,
    // otherwise it is a generic Android emulator.
    val EMULATOR = ClientIdentifier { connection, mobiles ->
      if (!connection.process.startsWith("qemu-system", ignoreCase = true)) null
      else mobiles.singleOrNull { it.platform != "ios" }
        ?.let { NetPeer("run:${it.id}", it.name, Role.MOBILE) }
        ?: NetPeer("g:mobile:Android", "Android emulator", Role.MOBILE)
    }

    /**
     * A simulator app, identified by its executable path under CoreSimulator's device root. It is named after the
     * launched deployable when exactly one is not Android, otherwise after the executable's file name.
     */
    fun simulator(commandOf: (Long) -> String = ::defaultCommandOf): ClientIdentifier = ClientIdentifier { connection, mobiles ->
      val path = commandOf(connection.pid)
      // An exited or unreadable process gives an empty path, which never matches.
      if ("/CoreSimulator/Devices/" !in path) null
      else mobiles.singleOrNull { it.platform != "android" }
        ?.let { NetPeer("run:${it.id}", it.name, Role.MOBILE) }
        ?: NetPeer("g:mobile:iOS", Path.of(path).fileName?.toString() ?: "iOS app", Role.MOBILE)
    }

    /**
     * Empty when the process is gone or its command is not visible.
     */
    private fun defaultCommandOf(pid: Long): String =
      ProcessHandle.of(pid).flatMap { it.info().command() }.orElse("")

    /**
     * Only the simulator rule looks up a process command. It runs last, so it is reached only when
     * the name checks fail.
     */
    val DEFAULT = ClientIdentifiers(listOf(BROWSER, EMULATOR, simulator()))
  }
}
