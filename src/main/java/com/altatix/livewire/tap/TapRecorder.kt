package com.altatix.livewire.tap

import com.altatix.livewire.board.BoardStore
import com.altatix.livewire.journal.Recorded
import com.altatix.livewire.journal.WireJournal
import com.altatix.livewire.model.CallRecord
import com.altatix.livewire.model.CallSummary
import com.altatix.livewire.model.Caller
import com.altatix.livewire.model.WireEvent
import com.altatix.livewire.read.RouteShape
import java.util.concurrent.atomic.AtomicLong

/**
 * Records each call a tap carries, keeping as much of the exchange as its journal will keep.
 */
internal class TapRecorder(
    private val tap: String,
    private val board: BoardStore,
    private val journal: WireJournal,
    private val ids: AtomicLong,
    private val clock: () -> Long,
) : CallRecorder {

    override fun started(
        caller: Caller,
        method: String,
        path: String,
        query: String?,
        replayOf: Long?,
    ): CallSummary {
        val route = RouteShape.of(path)
        // seen has just entered this door and link on the board, so both lookups below are
        // expected to find them.
        val now = board.change { it.seen(tap, caller, method, route) }
        val door = now.door(tap, method, route)!!
        val link = now.link(caller.id, door.id)!!
        // The id comes from a counter that may be shared, so ids stay unique across every recorder
        // holding it.
        val call =
            CallSummary(
                id = ids.incrementAndGet(),
                tap = tap,
                caller = caller.id,
                door = door.id,
                link = link.id,
                method = method,
                path = path,
                query = query,
                route = route,
                startedAt = clock(),
                replayOf = replayOf,
            )
        // STARTED is told before any body exists, so it is weighed by its text alone.
        journal.tell(WireEvent(WireEvent.STARTED, call = call), weigh(call))
        return call
    }

    override fun ended(call: CallSummary, caller: Caller, outcome: CallOutcome) {
        val summary =
            call.copy(
                status = outcome.status,
                durationMs = outcome.durationMs,
                error = outcome.error,
                requestBytes = outcome.requestBody.size,
                responseBytes = outcome.responseBody.size,
            )
        val record =
            CallRecord(
                call = summary,
                caller = caller,
                target = outcome.target,
                requestHeaders = outcome.requestHeaders,
                requestBody = outcome.requestBody,
                responseHeaders = outcome.responseHeaders,
                responseBody = outcome.responseBody,
            )
        // Weighs the raw request once, the kept bodies twice, and every header's name and value.
        val raw = outcome.rawRequest.size + 2L * (outcome.requestBody.kept + outcome.responseBody.kept)
        val headers = (outcome.requestHeaders + outcome.responseHeaders).sumOf {
            it.name.length + it.value.length
        }
        // 1024 is the fixed room each record takes. For example, a 100-byte raw request, kept
        // bodies of 100 and 50 bytes, and 40 header characters give 1024 + 100 + 300 + 40 = 1464.
        val cost = 1024L + raw + headers
        // The ENDED event carries whatever keep returns for the record, not the record itself.
        val ended = summary.copy(record = journal.keep(Recorded(record, outcome.rawRequest), cost))
        journal.tell(WireEvent(WireEvent.ENDED, call = ended), weigh(ended))
    }

    /** The room an event takes up on the buffer, beside its bodies. */
    private fun weigh(call: CallSummary): Long = 512L + call.path.length + (call.query?.length ?: 0) + (call.error?.length ?: 0)
}
