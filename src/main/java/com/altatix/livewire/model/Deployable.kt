/*
 * Describes a deployable by name, optional app URL and platform, and fills some fields from the
 * others when they are left out.
 */
package com.altatix.livewire.model

import com.altatix.livewire.read.RoleReader

/**
 * When omitted, id copies name and role comes from RoleReader.of(platform) at construction; ports
 * default to an empty list and the other optionals to null.
 */
data class Deployable(
    val name: String,
    val appUrl: String?,
    val platform: String,
    val id: String = name,
    val role: Role = RoleReader.of(platform),
    val ports: List<Int> = emptyList(),
    val run: String? = null,
    val door: Int? = null,
    val product: String? = null,
    val note: String? = null,
)
