/*
 * Defines the kinds of block a wire diagram can show. Each one pairs a JSON id with a label, a
 * look and a place, and `of` turns an id back into a role.
 */
package com.altatix.livewire.model

import com.altatix.scene.model.BlockShape
import com.fasterxml.jackson.annotation.JsonValue

enum class Role(
    @get:JsonValue
    val id: String,
    val label: String,
    val look: BlockLook,
    val place: Place,
) {
    WEB("web", "web", BlockLook(BlockShape.DEVICE, "browser", "blue"), Place.CALLERS),
    MOBILE("mobile", "mobile", BlockLook(BlockShape.DEVICE, "iphone", "purple"), Place.CALLERS),
    API("api", "API", BlockLook(BlockShape.BOX, "server", "green"), Place.APIS),
    WORKER("worker", "worker", BlockLook(BlockShape.BOX, "gear", "yellow"), Place.BEHIND),
    QUEUE("queue", "queue", BlockLook(BlockShape.QUEUE, "queue", "pink"), Place.BEHIND),
    DATABASE("database", "database", BlockLook(BlockShape.CYLINDER, "database", "orange"), Place.BEHIND),
    CACHE("cache", "cache", BlockLook(BlockShape.STACK, "cache", "red"), Place.BEHIND),
    STORAGE("storage", "storage", BlockLook(BlockShape.CLOUD, "storage", "accent"), Place.BEHIND),
    OTHER("other", "runs", BlockLook(BlockShape.BOX, "cpu", "muted"), Place.BEHIND),
    ;

    /**
     * True only for the four roles that hold data.
     */
    val store: Boolean get() = this == QUEUE || this == DATABASE || this == CACHE || this == STORAGE

    companion object {
        /**
         * Matching is exact, so "Web", an unknown id or null all give null.
         */
        fun of(id: String?): Role? = entries.firstOrNull { it.id == id }
    }
}
