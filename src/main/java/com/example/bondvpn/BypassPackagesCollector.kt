/*
 * Stores each emitted package-name set on the activity, replacing the earlier set entirely.
 */
package com.example.bondvpn

internal class BypassPackagesCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        activity.bypassPackages = value
    }
}
