/*
 * Single-method rule, usable as a lambda, that names a connection's peer; returning null lets
 * ClientIdentifiers try its next rule.
 */
package com.altatix.livewire.net

import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetPeer

fun interface ClientIdentifier {
  fun identify(connection: Connection, mobiles: List<Deployable>): NetPeer?
}
