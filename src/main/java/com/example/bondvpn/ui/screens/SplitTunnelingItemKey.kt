package com.example.bondvpn.ui.screens

/**
 * Maps a list position to the key computed from the item at that position.
 */
class SplitTunnelingItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws, and the key is never null.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
