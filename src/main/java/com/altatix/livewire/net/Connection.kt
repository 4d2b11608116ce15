package com.altatix.livewire.net

/*
 * One established TCP connection: the owning process, its local and remote ports, and the bytes moved each way.
 */
data class Connection(
  val pid: Long,
  val process: String,
  val local: Int,
  val remote: Int,
  val bytesIn: Long,
  val bytesOut: Long,
)
