package com.example.bondvpn.ui.screens

internal class ServerPickerDialogItemsContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Applies contentType to the item at index; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
