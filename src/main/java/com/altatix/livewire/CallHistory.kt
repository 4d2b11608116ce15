/*
 * Declares read access to recorded calls: suspend lookup and replay by record number, both
 * nullable, plus paged event pages following a position.
 */
package com.altatix.livewire

import com.altatix.eventlog.LogPage
import com.altatix.livewire.model.CallRecord
import com.altatix.livewire.model.ReplayResult
import com.altatix.livewire.model.WireEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Read access to the call record. */
interface CallHistory {
    /**
     * The result is nullable, so callers must handle a missing record.
     */
    suspend fun call(record: Long): CallRecord?
    suspend fun replay(record: Long): ReplayResult?
    fun follow(after: Long): Flow<LogPage<WireEvent>>
    val watchers: StateFlow<Int>
    fun clear()
}
