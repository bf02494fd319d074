/*
 * Wraps the activity's loadInstalledApps as a no-argument function, calling it afresh on each
 * invoke.
 */
package com.example.bondvpn

import com.example.bondvpn.data.model.InstalledAppInfo

internal class InstalledAppsLoader(private val activity: MainActivity) : () -> List<InstalledAppInfo> {
    override fun invoke(): List<InstalledAppInfo> {
        return activity.loadInstalledApps()
    }
}
