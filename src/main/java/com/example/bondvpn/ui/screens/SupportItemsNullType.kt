package com.example.bondvpn.ui.screens

/**
 * Content-type function that gives every item the same null type.
 */
private object SupportItemsNullType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
