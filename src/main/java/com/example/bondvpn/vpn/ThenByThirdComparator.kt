/*
 * Breaks ties of the wrapped comparator by the Long third value, smallest first.
 */
package com.example.bondvpn.vpn

internal class ThenByThirdComparator<T>(
    private val thenBy: Comparator<Triple<T, Int, Long>>
) : Comparator<Triple<T, Int, Long>> {
    override fun compare(a: Triple<T, Int, Long>, b: Triple<T, Int, Long>): Int {
        val first = thenBy.compare(a, b)
        if (first != 0) return first
        // On a tie, thirds 5 and 9 put a first.
        return compareValues(a.third, b.third)
    }
}
