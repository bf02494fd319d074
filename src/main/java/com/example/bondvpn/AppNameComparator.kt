/*
 * Orders installed-app entries alphabetically by appName after lowercasing both names, so "Zoom"
 * and "zoom" compare equal.
 */
package com.example.bondvpn

import com.example.bondvpn.data.model.InstalledAppInfo

internal class AppNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val name1 = (o1 as InstalledAppInfo).appName.lowercase()
        val name2 = (o2 as InstalledAppInfo).appName.lowercase()
        return compareValues(name1, name2)
    }
}
