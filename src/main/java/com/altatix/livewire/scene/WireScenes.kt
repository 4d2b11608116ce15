/*
 * Lays out a live picture of running software and compiles it into one Scene. Column x positions
 * are fixed: callers on the left, then endpoints, then backends, then what sits behind them.
 * scene() merges runners and peers into one deployable list and sorts taps under backends. It then
 * fills a private Stage with blocks, looks, cells, tags and zones by calling placeBackends,
 * placeCallers and placeBehind. Only after that does it build links, because every link check
 * reads the ids the stage has drawn. The finished script goes to SceneCompiler with the stage's
 * own looks and cells, so the compiler does no layout of its own.
 */
package com.altatix.livewire.scene

import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.Door
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire
import com.altatix.livewire.model.Place
import com.altatix.livewire.model.Role
import com.altatix.livewire.model.TapView
import com.altatix.livewire.model.WireLink
import com.altatix.scene.layout.FixedPlacement
import com.altatix.scene.layout.GridCell
import com.altatix.scene.look.BlockLook
import com.altatix.scene.look.OwnLooks
import com.altatix.scene.model.BlockShape
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptTag
import com.altatix.scene.script.ScriptZone
import java.net.URI

/**
 * Builds the live scene: callers on the left, the endpoints they call, the APIs behind those
 * endpoints, and what sits behind the APIs, each in its own column.
 */
object WireScenes {
    /**
     * Grid x positions of the four columns. DOOR_ROW is the number of rows each endpoint takes,
     * CALLER_ROW is the spacing between callers and between blocks behind, and TAP_GAP is the gap
     * left after each backend's group.
     */
    const val CALLER_X = 0
    const val DOOR_X = 10
    const val BACKEND_X = 17
    const val BEHIND_X = 24
    const val DOOR_ROW = 4
    const val CALLER_ROW = 6
    const val TAP_GAP = 3
    /**
     * Prefix put on the id of every deployable built from a peer, so that idOf can tell peers from
     * runners and strip it again.
     */
    private const val PEER = "peer!"

    /**
     * Which backend a tap belongs to: the running API it names, or otherwise the tap itself.
     */
    fun backendId(tap: TapView, deployables: List<Deployable>): String {
        val deployable = tap.deployable
        // The named deployable counts only if a deployable with that exact id has role API. A tap
        // naming a worker, or an id not in the list, gets "tap:<tap id>" and is drawn as its own
        // backend.
        return if (deployable != null && deployables.any { it.id == deployable && it.role == Role.API }) {
            "run:$deployable"
        } else {
            "tap:${tap.id}"
        }
    }

    /** Peers keep their own id; runners are prefixed with "run:". */
    private fun idOf(d: Deployable): String =
        if (d.id.startsWith(PEER)) d.id.removePrefix(PEER) else "run:${d.id}"

    /**
     * @param taps every tap.
     * @param runners applications this process started.
     * @param callers what is holding sockets on the box.
     * @param doors the endpoints.
     * @param links observed callers → doors.
     * @param peers other processes on the host.
     * @param wires observed connections between drawn blocks.
     *   A connection already drawn as an endpoint's caller is not drawn again.
     */
    fun scene(
        taps: List<TapView>,
        runners: List<Deployable>,
        callers: List<Caller>,
        doors: List<Door>,
        links: List<WireLink>,
        peers: List<NetPeer> = emptyList(),
        wires: List<NetWire> = emptyList(),
    ): Scene {
        // Peers are wrapped as deployables so the rest of the method treats them like runners.
        // They have no app URL, and their platform is "web" for WEB peers and "other" for the
        // rest.
        val deployables = runners + peers.map { peer ->
            Deployable(
                name = peer.name,
                appUrl = null,
                platform = if (peer.role == Role.WEB) "web" else "other",
                id = "$PEER${peer.id}",
                role = peer.role,
                ports = peer.ports,
                product = peer.product,
            )
        }
        // Keyed by drawn id: runner "a" becomes "run:a", and peer "b" (stored as "peer!b") becomes
        // "b".
        val running = deployables.associateBy { idOf(it) }
        val backendIds = taps.associate { it.id to backendId(it, deployables) }
        // getValue cannot miss here, because backendIds was built from these same taps.
        val tapsOf = taps.groupBy { backendIds.getValue(it.id) }
        // One backend per deployable placed among the APIs, carrying its own taps. One more is
        // added per tap whose backend id is not a drawn deployable. For example, a tap t1 naming
        // nothing becomes backend "tap:t1", with its port read from the tap target.
        val backends = deployables.filter { it.role.place == Place.APIS }.map { api ->
            val own = tapsOf[idOf(api)].orEmpty()
            Backend(idOf(api), api.name, detailOf(api, own), badgeOf(api, own), own)
        } + taps.filter { backendIds.getValue(it.id) !in running }.map { tap ->
            Backend(
                id = backendIds.getValue(tap.id),
                name = tap.name,
                detail = "${tap.target}, tapped at ${tap.url}",
                badge = "API :${portOf(tap.target)}",
                taps = listOf(tap),
            )
        }
        val apps = deployables.filter { it.role.place == Place.CALLERS }
        val behind = deployables.filter { it.role.place == Place.BEHIND }.sortedWith(RoleOrder())
        // A caller whose id matches a drawn deployable is drawn as that deployable instead, so
        // only the rest are drawn as strangers.
        val strangers = callers.filter { it.id !in running }
        // Doors and links alone do not make a scene. With no block to draw, a placeholder scene is
        // returned.
        if (backends.isEmpty() && apps.isEmpty() && behind.isEmpty() && strangers.isEmpty()) {
            return Scene("Live wire", "Nothing runs yet.", emptyList(), emptyList(), emptyList())
        }

        // Placing fixes the block order: backends and their doors first, then callers, then what
        // sits behind.
        val stage = Stage()
        placeBackends(backends, doors, stage)
        placeCallers(apps, strangers, callers, stage)
        placeBehind(behind, stage)

        val tones = stage.looks.mapValues { it.value.tone }
        val doorsById = doors.associateBy { it.id }
        val tapById = taps.associateBy { it.id }
        // Ids of every block placed; links whose ends are not in this set are dropped.
        val drawn = tones.keys

        // A caller→endpoint link is kept only if the door is known and both ends were drawn. The
        // door's route becomes its label.
        val callerLinks = links.mapNotNull { link ->
            val door = doorsById[link.door]
            if (door != null && link.caller in drawn && link.door in drawn) {
                ScriptLink(link.caller, link.door, door.route, link.id)
            } else {
                null
            }
        }
        // Joins each door whose tap is known to that tap's backend, giving the link the id
        // "into:<door id>".
        val doorLinks = doors.mapNotNull { door ->
            val tap = tapById[door.tap] ?: return@mapNotNull null
            ScriptLink(door.id, backendIds.getValue(tap.id), "", "into:${door.id}")
        }
        val calls = callerLinks + doorLinks
        // Caller→backend pairs reached through a door. For example, caller c calls door d, and d's
        // tap belongs to "run:api", which gives (c, run:api). Links keyed with "into:" are
        // skipped.
        val called = calls
            .filter { !it.key().startsWith("into:") }
            .mapNotNull { link ->
                val tap = doorsById[link.to]?.let { tapById[it.tap] } ?: return@mapNotNull null
                link.from to backendIds.getValue(tap.id)
            }
            .toSet()
        // An observed wire is drawn only between two distinct drawn blocks, and only if it does
        // not repeat a caller→backend pair already reached through a door. It takes its tone from
        // its target block.
        val net = wires
            .filter { it.from in drawn && it.to in drawn && it.from != it.to && (it.from to it.to) !in called }
            .map { ScriptLink(it.from, it.to, "", it.id, tone = tones[it.to]) }
        // Every observed pair; a likely link matching one of these is not drawn.
        val connected = net.map { it.from to it.to }.toSet() + called

        // Likely links: every app to every API, every API and worker to every store,
        // minus any connection that was observed.
        val apis = backends.map { it.id }
        val stores = behind.filter { it.role.store }.map(::idOf)
        val workers = behind.filter { it.role == Role.WORKER }.map(::idOf)
        val appLinks = apps.map(::idOf).flatMap { app -> apis.map { app to it } }
        // For example, 2 apps, 1 API, 1 worker and 2 stores give 2 app links plus (1+1)×2 = 4 role
        // links, before observed pairs are removed.
        val roleLinks = (apis + workers).flatMap { from -> stores.map { from to it } }
        val likely = (appLinks + roleLinks)
            .filter { it !in connected }
            .map { (from, to) -> ScriptLink(from, to, "", "likely:$from>$to", true) }

        // A single step that shows every block, tag and zone at once.
        val ids = stage.blocks.map { it.id }
        val step = ScriptStep(
            label = "Live",
            blocks = ids,
            tags = stage.tags,
            zones = stage.zones.map { it.id },
            reads = "Live",
        )

        // For example, "2 callers, 1 endpoint, 3 APIs". Roles placed behind are counted one by
        // one, except OTHER, and zero counts are dropped.
        val summary = buildList {
            add(count(apps.size + strangers.size, "caller"))
            add(count(doors.size, "endpoint"))
            add(count(backends.size, "API"))
            Role.entries.filter { it.place == Place.BEHIND && it != Role.OTHER }.forEach { role ->
                add(count(behind.count { it.role == role }, nameOf(role)))
            }
        }.filterNot { it.startsWith("0 ") }.joinToString(", ")

        // Links are listed as likely ones first, then wires, then calls.
        val script = SceneScript(
            title = "Live wire",
            subtitle = summary,
            blocks = stage.blocks,
            links = likely + net + calls,
            steps = listOf(step),
            zones = stage.zones,
        )
        // Looks and cells are fixed here; the compiler only turns the script into a scene.
        return SceneCompiler(OwnLooks(stage.looks), FixedPlacement(stage.cells)).scene(script)
    }

    /**
     * Stacks the backends in one column, each beside the endpoints that lead into it, and
     * brackets a backend and its endpoints in one zone.
     */
    private fun placeBackends(backends: List<Backend>, doors: List<Door>, stage: Stage) {
        // Each entry holds a backend, its doors with their raw rows, and the raw row where the
        // backend starts.
        val backendRows = mutableListOf<Triple<Backend, List<Pair<Door, Int>>, Int>>()
        var cursor = 0
        for (backend in backends) {
            val start = cursor
            val own = backend.taps.map { it.id }.toSet()
            // A door whose tap is on none of the backends is not placed here.
            val rows = doors.filter { it.tap in own }.map { door ->
                val y = cursor
                cursor += DOOR_ROW
                door to y
            }
            if (rows.isEmpty()) cursor += DOOR_ROW // a backend without endpoints still takes a row
            backendRows += Triple(backend, rows, start)
            cursor += TAP_GAP
        }
        // Shifts the column so it centres on row 0. For example, backend A has doors at rows 0 and
        // 4 (cursor 11), and B has none (start 11, cursor 18). Then mid = (18-4-3)/2 = 5, A's
        // doors sit at -5 and -1, A at -3, and B at 6.
        val mid = if (backendRows.isEmpty()) 0 else (cursor - DOOR_ROW - TAP_GAP) / 2
        val look = Role.API.look
        for ((backend, rows, start) in backendRows) {
            val tops = rows.map { (_, y) -> y - mid }
            val top = tops.minOrNull()
            // A backend sits at the midpoint of its doors and is three cells high.
            val y = if (top == null) start - mid else (top + tops.maxOrNull()!!) / 2
            stage.put(ScriptBlock(backend.id, backend.name, Role.API.id, backend.detail), look, BACKEND_X, y, 3)
            stage.tags += ScriptTag(backend.id, backend.badge, look.tone, look.glyph)
            for ((door, row) in rows) {
                stage.put(
                    ScriptBlock(door.id, door.method, "endpoint", "${door.method} ${door.route}"),
                    com.altatix.livewire.model.BlockLook(BlockShape.SLAB, "gateway", Looks.method(door.method)),
                    DOOR_X, row - mid, 1,
                )
            }
            // A backend with no doors gets no zone.
            if (rows.isNotEmpty()) {
                stage.zones += ScriptZone("zone:${backend.id}", backend.name, listOf(backend.id) + rows.map { it.first.id }, look.tone)
            }
        }
    }

    /**
     * Apps come first, then strangers. For an app, the caller with the app's drawn id supplies the
     * why, the logo and the platform.
     */
    private fun placeCallers(apps: List<Deployable>, strangers: List<Caller>, callers: List<Caller>, stage: Stage) {
        val all: List<Triple<String, Deployable?, Caller?>> =
            apps.map { app -> Triple(idOf(app), app, callers.firstOrNull { it.id == idOf(app) }) } +
                strangers.map { Triple(it.id, null, it) }
        // Centres the column on row 0. For example, 3 entries give half = 2×6/2 = 6, so the rows
        // are -6, 0 and 6.
        val half = (all.size - 1) * CALLER_ROW / 2
        for ((i, entry) in all.withIndex()) {
            val (id, app, caller) = entry
            val y = i * CALLER_ROW - half
            if (app != null) {
                val look = Looks.of(app, caller)
                stage.put(
                    block = ScriptBlock(id, app.name, app.role.id, listOfNotNull(detailOf(app, emptyList()), caller?.why).joinToString(" · "), logo = Looks.logo(app, caller)),
                    look = look, x = CALLER_X, y = y, height = heightOf(look.shape),
                )
                stage.tags += ScriptTag(id, badgeOf(app, emptyList(), caller), look.tone, look.glyph)
            } else {
                // Entries without an app always come from strangers, so the caller is present.
                val stranger = caller!!
                val look = Looks.of(stranger)
                stage.put(
                    block = ScriptBlock(id, stranger.name, stranger.kind, stranger.why, logo = Looks.logo(stranger)),
                    look = look, x = CALLER_X, y = y, height = heightOf(look.shape),
                )
                // The platform is left out when it repeats the caller's name. An inexact caller is
                // marked "(guess)" and shown in the muted tone.
                val role = listOfNotNull(stranger.kind, stranger.platform?.takeIf { it != stranger.name }).joinToString(" · ")
                stage.tags += ScriptTag(id, if (stranger.exact) role else "$role (guess)", if (stranger.exact) look.tone else "muted", look.glyph)
            }
        }
    }

    private fun placeBehind(behind: List<Deployable>, stage: Stage) {
        // Uses the same centring as the callers. The list arrives already sorted by RoleOrder.
        val half = (behind.size - 1) * CALLER_ROW / 2
        for ((i, dep) in behind.withIndex()) {
            val look = Looks.of(dep)
            stage.put(
                block = ScriptBlock(idOf(dep), dep.name, dep.role.id, detailOf(dep, emptyList()), logo = Looks.logo(dep)),
                look = look, x = BEHIND_X, y = i * CALLER_ROW - half, height = heightOf(look.shape),
            )
            stage.tags += ScriptTag(idOf(dep), badgeOf(dep, emptyList()), look.tone, look.glyph)
        }
    }

    /** Boxes take two cells; every other shape one. */
    private fun heightOf(shape: BlockShape): Int = if (shape == BlockShape.BOX) 2 else 1

    private fun nameOf(role: Role): String = if (role == Role.STORAGE) "store" else role.label

    /**
     * For example, "1 API", "2 APIs" or "0 endpoints"; zero counts are filtered out by the
     * summary.
     */
    private fun count(n: Int, what: String): String = "$n $what" + if (n == 1) "" else "s"

    /**
     * Joins the app URL, the ports, a line per tap and the note with " · ". A front tap says Live
     * wire answers on its port. If none of these are present, the name is used.
     */
    private fun detailOf(d: Deployable, taps: List<TapView>): String = buildList {
        d.appUrl?.let { add(it) }
        if (d.ports.isNotEmpty()) add("listens on " + d.ports.joinToString(", ") { ":$it" })
        taps.forEach { add(if (it.front) "Live wire answers on :${it.port} in its place" else "tapped at ${it.url}") }
        d.note?.let { add(it) }
    }.joinToString(" · ").ifEmpty { d.name }

    private fun badgeOf(d: Deployable, taps: List<TapView>, caller: Caller? = null): String = when (d.role) {
        Role.API -> taps.firstOrNull { it.front }?.let { "API :${it.port}" }
            ?: d.appUrl?.let { "API :${portOf(it)}" } ?: "API"
        Role.WEB -> listOfNotNull("web", caller?.platform, d.appUrl?.let { ":${portOf(it)}" }).joinToString(" · ")
        Role.MOBILE -> listOfNotNull(
            "mobile",
            caller?.platform ?: when (d.platform) {
                "ios" -> "iOS"
                "android" -> "Android"
                else -> null
            },
        ).joinToString(" · ")
        Role.OTHER -> d.ports.firstOrNull()?.let { "runs · :$it" } ?: "runs"
        else -> listOfNotNull(d.role.label, d.product).joinToString(" · ")
    }

    /**
     * Uses an explicit port when there is one. Otherwise https gives 443 and anything else gives
     * 80. A target that URI cannot parse gives 0.
     */
    private fun portOf(target: String): Int = runCatching {
        val uri = URI(target)
        if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80
    }.getOrDefault(0)

    /**
     * A backend column entry; the taps are the ones whose doors are stacked beside it.
     */
    private class Backend(val id: String, val name: String, val detail: String, val badge: String, val taps: List<TapView>)

    /** Blocks, looks, cells, tags and zones of the scene being laid out. */
    private class Stage {
        val blocks = mutableListOf<ScriptBlock>()
        // Insertion order is kept so that the tones map in scene() follows placement order.
        val looks = LinkedHashMap<String, BlockLook>()
        val cells = HashMap<String, GridCell>()
        val tags = mutableListOf<ScriptTag>()
        val zones = mutableListOf<ScriptZone>()
        fun put(block: ScriptBlock, look: com.altatix.livewire.model.BlockLook, x: Int, y: Int, height: Int) {
            blocks += block
            // Converts the model look into a scene look that carries the block's height in cells.
            looks[block.id] = BlockLook(look.shape, look.tone, look.glyph, height)
            cells[block.id] = GridCell(x, y)
        }
    }
}
