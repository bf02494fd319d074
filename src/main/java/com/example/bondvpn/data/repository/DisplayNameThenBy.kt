/*
 * Falls back to comparing display names without regard to case, but only when the wrapped
 * comparator returns 0.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import kotlin.comparisons.compareValues

internal class DisplayNameThenBy(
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
        // For example, "Zeta" and "alpha" become "zeta" and "alpha", so alpha sorts first even
        // though 'Z' precedes 'a' in raw ordering.
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
