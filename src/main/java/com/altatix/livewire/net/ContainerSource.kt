/*
 * Supplies the list of running containers; DockerContainers reads it from docker ps.
 */
package com.altatix.livewire.net

interface ContainerSource {
  fun read(): List<Container>
}
