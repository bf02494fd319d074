package com.example.bondvpn.ui.screens

private class SupportItemsKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a lazy-list index to the caller's key for that item.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
