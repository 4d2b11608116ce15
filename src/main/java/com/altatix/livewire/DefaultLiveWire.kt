/*
 * Implements LiveWire by tying together an event journal, a board store built on that journal, a
 * registry of tap servers and a replayer that shares one HTTP client. Runner lists arrive through
 * known, which updates the board and applies an automatic plan that closes, renames and opens
 * taps, skipping runs the user declined. Each tap gets a Forwarder whose recorder writes calls to
 * the store and journal, and whose identify callback resolves callers from headers, the current
 * runners, manual matches and an optional fixed caller. Shared state sits in atomic references and
 * counters, and the collections in them are swapped for new ones rather than changed in place.
 */
package com.altatix.livewire

import com.altatix.eventlog.LogPage
import com.altatix.livewire.auto.AutoTaps
import com.altatix.livewire.board.BoardStore
import com.altatix.livewire.journal.WireJournal
import com.altatix.livewire.model.CallRecord
import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.Deployable
import com.altatix.livewire.model.NetFlow
import com.altatix.livewire.model.NetPeer
import com.altatix.livewire.model.NetWire
import com.altatix.livewire.model.ReplayResult
import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.model.TapView
import com.altatix.livewire.model.WireBoard
import com.altatix.livewire.model.WireEvent
import com.altatix.livewire.read.CallerGuess
import com.altatix.livewire.read.caller.CallerEvidence
import com.altatix.livewire.read.caller.CallerResolver
import com.altatix.livewire.tap.Forwarder
import com.altatix.livewire.tap.Replayer
import com.altatix.livewire.tap.TapRecorder
import com.altatix.livewire.tap.TapRegistry
import com.altatix.livewire.tap.TapTargets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The default Live Wire: the journal, the store, the manual matches, and the tap registry.
 * It opens the manual taps and the automatic ones for the runners it is told about.
 */
class DefaultLiveWire(
    private val limits: LiveWireLimits = LiveWireLimits(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val client: HttpClient =
        HttpClient
            .newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(5))
            .build(),
    private val callers: CallerResolver = CallerResolver.DEFAULT,
) : LiveWire {
    private val journal = WireJournal(limits)
    private val store = BoardStore(journal)
    private val taps = TapRegistry(limits.maxTaps)
    private val replayer = Replayer(client)

    /**
     * Latest runner list from known, read by match, open, close, openFor and identify.
     */
    private val deployables = AtomicReference<List<Deployable>>(emptyList())
    private val matches = AtomicReference<Map<String, String>>(emptyMap()) // guess mark -> runner id
    /**
     * Runs whose automatic tap the user closed; entries are only added here, and clear leaves them
     * in place.
     */
    private val declined = AtomicReference<Set<String>>(emptySet())
    /**
     * Handed to every TapRecorder, so call ids rise across all taps.
     */
    private val callIds = AtomicLong(0)
    /**
     * Tap ids run t1, t2, and so on, and are never reused within one instance.
     */
    private val tapIds = AtomicLong(0)

    override val watchers: StateFlow<Int>
        get() = journal.watchers

    override fun board(): WireBoard = store.board()

    /**
     * The board gets the runners before the plan reads store.now.taps; runCatching keeps one
     * failed close or open from stopping the rest.
     */
    override suspend fun known(deployables: List<Deployable>) {
        this.deployables.set(deployables)
        store.change { it.withDeployables(deployables) }

        val plan = AutoTaps.plan(deployables, store.now.taps, declined.get())
        plan.close.forEach { runCatching { shut(it) } }
        plan.rename.forEach { (id, name) -> store.change { it.withTapName(id, name) } }
        plan.open.forEach { runCatching { openFor(it) } }
    }

    override fun match(
        guess: String,
        deployable: String?,
    ): WireBoard {
        // A null runner only drops the manual match; the board is returned without a rematch.
        if (deployable == null) {
            matches.updateAndGet { it - guess }
            return board()
        }
        val runner =
            deployables.get().firstOrNull { it.id == deployable }
                ?: throw LiveWireException(404, "That runner is not running.")
        matches.updateAndGet { it + (guess to runner.id) }

        // "g:browser:linux" gives kind "browser" and platform "linux"; "g:cli" and "g:cli:" both
        // give kind "cli" and a null platform.
        val parts = guess.removePrefix("g:").split(':', limit = 2)
        val kind = parts[0]
        val platform = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
        return store
            .change {
                it.rematched(
                    guess,
                    CallerGuess.of(runner, kind, platform, true, "You said this is ${runner.name}.", guess),
                )
            }.board()
    }

    override fun traffic(
        peers: List<NetPeer>,
        wires: List<NetWire>,
        flows: List<NetFlow>,
    ) {
        store.change { it.withNet(peers, wires) }

        // Only flows that moved bytes reach the journal.
        val moved = flows.filter { it.sent > 0 || it.received > 0 }
        if (moved.isNotEmpty()) {
            // The second argument grows with the flow count: 3 moved flows give 256 + 3 * 96 =
            // 544.
            journal.tell(WireEvent(WireEvent.TRAFFIC, traffic = moved), 256L + moved.size * 96)
        }
    }

    override suspend fun open(request: TapRequest): TapView {
        val target = TapTargets.of(request.target)
        // A null port is allowed and leaves the choice to the registry.
        request.port?.let {
            if (it !in 1..65535) {
                throw LiveWireException(400, "A port is between 1 and 65535.")
            }
        }

        val origin = CallerGuess.origin(target)
        // A runner whose app URL has the same origin as the target lends its name and id to the
        // tap.
        val runner = deployables.get().firstOrNull { CallerGuess.origin(it.appUrl) == origin }
        val name =
            request.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: runner?.name
                ?: URI(target).let { "${it.host}:${if (it.port >= 0) it.port else if (it.scheme.equals("https", true)) 443 else 80}" }
        // A blank caller counts as none, so the resolver guesses instead.
        val caller = request.caller?.trim()?.takeIf { it.isNotEmpty() }

        return tap(target, name, request.port, caller, deployable = runner?.id, auto = false, front = false)
    }

    override suspend fun close(id: String): List<TapView> {
        // Closing an automatic tap declines its run for later plans.
        val run =
            store.now.taps
                .firstOrNull { it.id == id }
                ?.takeIf { it.auto }
                ?.deployable
                ?.let { d -> deployables.get().firstOrNull { it.id == d }?.run }
        if (run != null) declined.updateAndGet { it + run }
        return shut(id)
    }

    override fun follow(after: Long): Flow<LogPage<WireEvent>> = journal.follow(after)

    override suspend fun call(record: Long): CallRecord = journal.recorded(record).record

    override suspend fun replay(record: Long): ReplayResult {
        val kept = journal.recorded(record)
        // The replay goes through the server of the tap that recorded the call.
        return replayer.replay(record, kept, taps.server(kept.record.call.tap))
    }

    /**
     * Matches and declined runs survive a clear.
     */
    override fun clear() {
        journal.clear()
        store.change { it.cleared() }
    }

    /**
     * Tap servers stop before the journal they write to is closed.
     */
    override fun close() {
        taps.close()
        journal.close()
    }

    /**
     * Opens an automatic tap for a runner with an app URL: on its door if it has one, else
     * beside the target's port, else on a port the registry picks. The first that opens wins.
     */
    private suspend fun openFor(d: Deployable) {
        val appUrl = d.appUrl ?: return
        val target = TapTargets.of(appUrl)

        // listOfNotNull drops a missing door or beside port, but the last pair is never null, so
        // any port is always tried last.
        val tries =
            listOfNotNull(
                d.door?.let { it to true }, // the front door, when there is one
                TapTargets.beside(target)?.let { it to false }, // beside the target's port
                null to false, // any port
            )
        for ((port, front) in tries) {
            // A failure on every try leaves the runner with no tap and raises nothing.
            if (runCatching { tap(target, d.name, port, null, deployable = d.id, auto = true, front = front) }.isSuccess) {
                return
            }
        }
    }

    private suspend fun tap(
        target: String,
        name: String,
        port: Int?,
        caller: String?,
        deployable: String?,
        auto: Boolean,
        front: Boolean,
    ): TapView {
        val id = "t${tapIds.incrementAndGet()}"

        // The backend is the runner id, else the tap's name.
        val forwarder =
            Forwarder(
                target = target,
                client = client,
                keep = limits.keepBody,
                identify = { header, replayOf -> identify(header, replayOf, caller, deployable ?: name) },
                recorder = TapRecorder(id, store, journal, callIds, clock),
            )

        // The server must be open to know its port, which the echo check below needs.
        val server = taps.open(id, port, forwarder, front)

        // A tap in front of itself is an echo chamber, not a wire.
        if (CallerGuess.origin("http://localhost:${server.port}") == CallerGuess.origin(target)) {
            // The server is closed before the board hears of it, so no view is added.
            taps.close(id)
            throw LiveWireException(400, "A tap cannot be in front of itself.")
        }

        val view = TapView(id, name, target, server.port, "http://localhost:${server.port}", caller, clock(), deployable, auto, front)
        store.change { it.withTap(view) }
        return view
    }

    private suspend fun shut(id: String): List<TapView> {
        taps.close(id)
        // Returns the taps left on the board after removal.
        return store.change { it.withoutTap(id) }.taps
    }

    /** A replayed call keeps the caller of the call that carried it, never a new guess. */
    private fun identify(
        header: (String) -> String?,
        replayOf: Long?,
        fixed: String?,
        backend: String?,
    ): Caller {
        // A failed lookup or a null caller falls through to a fresh resolve.
        if (replayOf != null) {
            runCatching { journal.recorded(replayOf).record.caller }.getOrNull()?.let { return it }
        }
        return callers.resolve(CallerEvidence(header, deployables.get(), fixed, backend, matches.get()))
    }
}
