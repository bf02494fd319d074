/*
 * Tie-breaker comparator that uses the previous comparator first and compares display names only
 * when it reports equality.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import kotlin.comparisons.compareValues

internal class CacheDisplayNameThenBy(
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
        // Lowercasing makes the comparison ignore case, so "alpha" sorts before "Beta", while a
        // raw comparison would put "Beta" first.
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
