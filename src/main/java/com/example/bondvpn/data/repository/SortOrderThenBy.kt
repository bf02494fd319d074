/*
 * Chains onto another comparator and settles its ties by ascending sortOrder, keeping its order
 * wherever that comparator disagrees.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import kotlin.comparisons.compareValues

internal class SortOrderThenBy(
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
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
