/*
 * Holds a door as four required strings: id, tap, method and route.
 */
package com.altatix.livewire.model

data class Door(val id: String, val tap: String, val method: String, val route: String)
