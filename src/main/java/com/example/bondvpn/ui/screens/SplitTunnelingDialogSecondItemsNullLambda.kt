package com.example.bondvpn.ui.screens

/**
 * Maps every item to null, whatever its value.
 */
internal object SplitTunnelingDialogSecondItemsNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
