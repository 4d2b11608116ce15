package com.altatix.livewire.net

interface ConnectionSource {
  /** Whether this source can currently read connections. */
  val available: Boolean

  /**
   * Each connection's pid is what the simulator rule resolves to an executable path.
   */
  fun read(): List<Connection>
}
