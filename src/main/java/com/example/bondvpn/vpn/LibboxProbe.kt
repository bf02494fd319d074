/*
 * Reports the Libbox class name, so calling ping fails if the library class cannot be resolved.
 */
package com.example.bondvpn.vpn

import io.nekohasekai.libbox.Libbox

internal object LibboxProbe {
    fun ping(): String = Libbox::class.java.name
}
