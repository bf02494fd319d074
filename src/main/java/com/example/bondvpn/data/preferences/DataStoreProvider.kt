/*
 * Exposes one Preferences DataStore, stored under the file name below, as an extension property on
 * any Context.
 */
package com.example.bondvpn.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DATASTORE_NAME = "bondvpn_prefs"

/**
 * The delegate keeps a single DataStore per file in the process; opening the same file through
 * another DataStore is not allowed.
 */
val Context.bondVpnDataStore: DataStore<Preferences> by preferencesDataStore(name = DATASTORE_NAME)
