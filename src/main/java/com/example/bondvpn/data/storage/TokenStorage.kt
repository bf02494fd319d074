/*
 * Persists an imported token, an access token and a selected server id in the app's preferences
 * DataStore. Each setter or clearer runs one edit transaction on a single key. Each getter
 * suspends until the store's current snapshot arrives and reads its key, returning null if the key
 * was never saved or was cleared.
 */
package com.example.bondvpn.data.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.bondvpn.data.preferences.bondVpnDataStore
import kotlinx.coroutines.flow.first

class TokenStorage(context: Context) {
    /**
     * Keeping the application context instead of the one passed in avoids holding a shorter-lived
     * Context such as an Activity.
     */
    private val appContext = context.applicationContext

    suspend fun saveImportedToken(token: String) {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs[IMPORTED_TOKEN_KEY] = token
        }
    }

    suspend fun getImportedToken(): String? {
        // first() takes one snapshot and stops collecting, so later writes do not change this
        // result.
        return appContext.bondVpnDataStore.data.first()[IMPORTED_TOKEN_KEY]
    }

    suspend fun clearImportedToken() {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs.remove(IMPORTED_TOKEN_KEY)
        }
    }

    suspend fun saveAccessToken(token: String) {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs[ACCESS_TOKEN_KEY] = token
        }
    }

    suspend fun getAccessToken(): String? {
        return appContext.bondVpnDataStore.data.first()[ACCESS_TOKEN_KEY]
    }

    suspend fun clearAccessToken() {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs.remove(ACCESS_TOKEN_KEY)
        }
    }

    suspend fun saveSelectedServerId(serverId: Int) {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs[SELECTED_SERVER_ID_KEY] = serverId
        }
    }

    suspend fun getSelectedServerId(): Int? {
        return appContext.bondVpnDataStore.data.first()[SELECTED_SERVER_ID_KEY]
    }

    suspend fun clearSelectedServerId() {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs.remove(SELECTED_SERVER_ID_KEY)
        }
    }

    /**
     * Removes every key in the store, not only the three declared below.
     */
    suspend fun clearAll() {
        appContext.bondVpnDataStore.edit { prefs ->
            prefs.clear()
        }
    }

    companion object {
        private val IMPORTED_TOKEN_KEY = stringPreferencesKey("imported_token")
        private val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        private val SELECTED_SERVER_ID_KEY = intPreferencesKey("selected_server_id")
    }
}
