package com.example.bondvpn.tv

import com.example.bondvpn.data.model.ServerItem

class TvServersListKeyLambda(
    private val key: (ServerItem) -> Int,
    private val items: List<ServerItem>,
) : Function1<Int, Int> {
    /**
     * Maps a list index to the caller's key; index must be within items. Lazy lists need a
     * non-null key.
     */
    override fun invoke(index: Int): Int = key(items[index])
}
