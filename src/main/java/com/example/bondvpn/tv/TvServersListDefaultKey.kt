package com.example.bondvpn.tv

import com.example.bondvpn.data.model.ServerItem

/**
 * Gives every item a null key, so no custom key is applied.
 */
object TvServersListDefaultKey : Function1<ServerItem, Any?> {
    override fun invoke(item: ServerItem): Any? = null
}
