/*
 * Binds one app's package name to a two-argument toggle callback, so callers need only pass the
 * new Boolean state.
 */
package com.example.bondvpn.ui.screens

import com.example.bondvpn.data.model.InstalledAppInfo

internal class SplitTunnelingPackageToggle(
    private val onTogglePackage: (String, Boolean) -> Unit,
    private val app: InstalledAppInfo,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        onTogglePackage(app.packageName, enabled)
    }
}
