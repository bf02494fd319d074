package com.example.bondvpn.tv

import com.example.bondvpn.data.model.ServerItem

/**
 * The default content type: every item gets null, so all rows share one type.
 */
object TvServersListDefaultContentType : Function1<ServerItem, Any?> {
    override fun invoke(item: ServerItem): Any? = null
}
