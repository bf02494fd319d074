package com.example.bondvpn.ui.screens

internal class PremiumDialogItemsKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Applies key to the item at index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
