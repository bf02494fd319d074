package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BypassPackagesCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty set, so downstream never sees null.
        collector.emit(value[AppPreferences.BYPASS_PACKAGES].orEmpty())
    }
}
