/*
 * Stores each emitted domain set on the activity, replacing the previous set wholesale.
 */
package com.example.bondvpn

internal class BypassDomainsCollector(private val activity: MainActivity) : kotlinx.coroutines.flow.FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        activity.bypassDomains = value
    }
}
