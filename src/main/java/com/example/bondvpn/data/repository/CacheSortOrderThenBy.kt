/*
 * Tie-breaker comparator: the previous comparator decides, and only its ties fall through to
 * sortOrder.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import kotlin.comparisons.compareValues

internal class CacheSortOrderThenBy(
    private val previous: Comparator<ServerItem>
) : Comparator<ServerItem> {

    override fun compare(
        a: ServerItem,
        b: ServerItem
    ): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) {
            return previousResult
        }
        // Ascending order, so sortOrder 1 comes before 3 because compareValues(1, 3) is negative.
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
