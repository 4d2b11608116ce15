package com.altatix.livewire.read

/** The route a path belongs to, so calls that differ only by an id share one door. */
object RouteShape {
    /**
     * "/orders/12/items" gives "/orders/{id}/items". A leading slash leaves an empty first segment
     * as it is.
     */
    const val ID = "{id}"

    // Numbers, UUIDs, and hex strings of 16 or more digits.
    private val IDS = Regex("\\d+|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|[0-9a-fA-F]{16,}")

    /** [path] with every id-like segment replaced by [ID]. */
    fun of(path: String): String = path.split('/').joinToString("/") { if (IDS.matches(it)) ID else it }
}
