/*
 * An anonymous subclass keeps List<ServerItem> at runtime so Gson can deserialize lists.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem
import com.google.gson.reflect.TypeToken

internal class ServerListTypeToken : TypeToken<List<ServerItem>>()
