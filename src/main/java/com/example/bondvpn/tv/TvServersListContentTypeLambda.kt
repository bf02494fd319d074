/*
 * Adapts a per-item content-type function to the index-based form that lazy lists call.
 */
package com.example.bondvpn.tv

import com.example.bondvpn.data.model.ServerItem

class TvServersListContentTypeLambda(
    private val contentType: (ServerItem) -> Any?,
    private val items: List<ServerItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
