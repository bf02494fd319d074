/*
 * Orders triples by their Int second value, largest first, ignoring the rest.
 */
package com.example.bondvpn.vpn

internal class DescendingSecondComparator<T> : Comparator<Triple<T, Int, Long>> {
    override fun compare(a: Triple<T, Int, Long>, b: Triple<T, Int, Long>): Int {
        return compareValues(b.second, a.second)
    }
}
