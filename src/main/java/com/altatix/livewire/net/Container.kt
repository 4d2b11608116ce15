package com.altatix.livewire.net

/*
 * A running container. `ports` maps each published host port to the container port it forwards to.
 */
data class Container(val name: String, val image: String, val ports: Map<Int, Int>)
