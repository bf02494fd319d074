/*
 * Ranks servers by the repository's isActuallyFree verdict, calling it for both operands on every
 * comparison.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import kotlin.comparisons.compareValues

// Descending order: servers that are actually free come first.
internal class ActuallyFreeFirstComparator(
    private val repository: BondRepository
) : Comparator<ServerItem> {

    override fun compare(
        o1: ServerItem,
        o2: ServerItem
    ): Int {
        val left = repository.isActuallyFree(o1)
        val right = repository.isActuallyFree(o2)
        // Arguments are swapped because false sorts before true: a free o1 against a non-free o2
        // gives compareValues(false, true), which is negative.
        return compareValues(right, left)
    }
}
