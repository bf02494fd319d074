package com.example.bondvpn.ui.screens

/**
 * Maps a list position to the content type of the item at that position.
 */
class SplitTunnelingItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Unlike the key, the content type may be null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
