package com.example.bondvpn.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastServerIdCollector(
    private val collector: FlowCollector<Int?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while no id is stored; repeats are not filtered.
        collector.emit(value[AppPreferences.LAST_SERVER_ID])
    }
}
