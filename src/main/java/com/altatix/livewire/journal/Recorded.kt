package com.altatix.livewire.journal

import com.altatix.livewire.model.CallRecord

/** One recorded call together with its raw request bytes. */
internal class Recorded(val record: CallRecord, val rawRequest: ByteArray)
