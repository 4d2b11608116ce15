/*
 * Defines three fixed places, CALLERS, APIS and BEHIND, which carry no data.
 */
package com.altatix.livewire.model

enum class Place { CALLERS, APIS, BEHIND }
