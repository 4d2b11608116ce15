package com.altatix.livewire.scene

import com.altatix.livewire.model.Deployable

/** Orders deployables by their role's ordinal. */
class RoleOrder : Comparator<Deployable> {
    /**
     * Roles follow their declaration order. Equal roles compare as 0, so a stable sort keeps their
     * input order.
     */
    override fun compare(a: Deployable, b: Deployable) = compareValues(a.role.ordinal, b.role.ordinal)
}
