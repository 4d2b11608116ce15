package com.altatix.livewire.model

/** One HTTP header as it was sent. */
data class Header(val name: String, val value: String)
