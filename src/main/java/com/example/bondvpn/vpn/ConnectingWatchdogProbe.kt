package com.example.bondvpn.vpn

import com.example.bondvpn.vpn.BondVpnService.PhysicalAccess

internal class ConnectingWatchdogProbe {
    /**
     * Failover starts only when the physical network is OPEN. Other states move to a waiting state
     * or skip this round.
     */
    private suspend fun BondVpnService.connectingWatchdogProbe() {
        val access = probePhysicalAccess()
        when (access) {
            PhysicalAccess.OFFLINE -> {
                enterWaitingForInternet("watchdog_physical_unavailable")
                return
            }

            PhysicalAccess.RESTRICTED -> {
                enterWaitingForVpnAccess("watchdog_carrier_restricted", firstMode = true)
                return
            }

            // The probe result is stale, so no action is taken on it.
            PhysicalAccess.STALE -> {
                debugLog("watchdog: underlying network changed during probe")
                return
            }

            PhysicalAccess.OPEN -> Unit
        }
        triggerFailover("connect_watchdog_timeout")
    }
}
