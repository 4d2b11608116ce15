package com.altatix.livewire.journal

import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import com.altatix.eventlog.LogPage
import com.altatix.livewire.LiveWireException
import com.altatix.livewire.LiveWireLimits
import com.altatix.livewire.model.WireEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

/**
 * The two journals LiveWire keeps, each a bounded [EventLog]: one for protocol events and one
 * for recorded calls, each with its own limits. Recorded calls are read back by their cursor.
 */
internal class WireJournal(private val limits: LiveWireLimits) : AutoCloseable {

    // Protocol events; their cursors drive the event streams.
    private val events = EventLog<WireEvent>(LogLimits(limits.eventBytes, limits.eventEntries))

    // Recorded calls with their raw request bytes.
    private val records = EventLog<Recorded>(LogLimits(limits.recordBytes, limits.recordEntries))

    // Number of event streams currently open.
    private val following = MutableStateFlow(0)

    /**
     * A read-only view, so only follow changes the count.
     */
    val watchers: StateFlow<Int> = following.asStateFlow()

    // The cost is clamped to at least 64 bytes and at most the log's byte limit.
    fun tell(event: WireEvent, bytes: Long) {
        // Clamping needs eventBytes of at least 64, or coerceIn throws; a 10-byte event is charged
        // 64.
        val cost = bytes.coerceIn(64L, limits.eventBytes).toInt()
        events.append(event, 1, cost)
    }

    // Returns the record's cursor, or null when the log did not keep it.
    fun keep(recorded: Recorded, bytes: Long): Long? {
        // The same 64-byte floor applies here, so recordBytes must be at least 64 as well.
        val cost = bytes.coerceIn(64L, limits.recordBytes).toInt()
        return records.append(recorded, 1, cost)?.cursor
    }

    fun recorded(record: Long): Recorded {
        // Only an entry with exactly this cursor counts; an empty page or any other entry ends in
        // the 410 error.
        return records.read(record, 1).entries.firstOrNull { it.cursor == record }?.value
            ?: throw LiveWireException(
                410,
                "That call is no longer kept: newer calls pushed it out, or it was cleared.",
            )
    }

    // Opens an event stream after a cursor, counting it among the watchers while it runs.
    fun follow(after: Long): Flow<LogPage<WireEvent>> = events.follow(after)
        .onStart { following.update { it + 1 } }
        .onCompletion { following.update { count -> count - 1 } }

    // Empties both journals and records a "cleared" event.
    fun clear() {
        events.clear()
        records.clear()
        // Told after the clear so the cleared event survives it and opens the emptied event log.
        tell(WireEvent(WireEvent.CLEARED), 64L)
    }

    override fun close() {
        events.close()
        records.close()
    }
}
