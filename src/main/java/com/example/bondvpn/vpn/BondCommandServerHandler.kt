/*
 * Answers libbox command-server callbacks by logging each one under the "BondLibbox" tag, passing
 * stop requests to a caller-supplied callback and refusing proxy status queries.
 */
package com.example.bondvpn.vpn

import android.util.Log
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

class BondCommandServerHandler(
  private val onStopRequested: () -> Unit = {}
) : CommandServerHandler {

  override fun getSystemProxyStatus(): SystemProxyStatus {
    // Every status query gets an exception instead of a status object.
    throw UnsupportedOperationException("System proxy not supported yet")
  }

  override fun serviceReload() {
    Log.d("BondLibbox", "serviceReload()")
  }

  override fun serviceStop() {
    Log.d("BondLibbox", "serviceStop()")
    // The default callback does nothing, so without one a stop request is only logged.
    onStopRequested()
  }

  override fun setSystemProxyEnabled(enabled: Boolean) {
    Log.d("BondLibbox", "setSystemProxyEnabled($enabled)")
  }

  override fun writeDebugMessage(message: String) {
    Log.d("BondLibbox", "DEBUG: $message")
  }
}
