package com.example.bondvpn.home

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.bondvpn.MainActivity
import com.example.bondvpn.SplashActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.vpn.BondVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home tests' part of the OS: launching the app, running its started service, reporting the network. */
object HomeRun {
    private val app get() = RuntimeEnvironment.getApplication()
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)

    /** The launcher starts SplashActivity; the activity it hands off to runs to resumed. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        var next: Intent? = null
        TestHost.waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        check(next!!.component?.className == MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup()
    }

    /** Lets [ms] of app time pass. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        TestHost.waitFor { System.currentTimeMillis() >= end }
    }

    /** The active network: Wi-Fi (or a VPN), with internet or without; with [report], told to the app's callbacks. */
    fun network(internet: Boolean, vpn: Boolean = false, report: Boolean = false) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (vpn) NetworkCapabilities.TRANSPORT_VPN else NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) listOfNotNull(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN.takeUnless { vpn },
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ).forEach { shadowOf(caps).addCapability(it) }
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, caps)
        if (report) shadowOf(cm).networkCallbacks.forEach {
            it.onAvailable(net)
            it.onCapabilitiesChanged(net, caps)
        }
    }

    /** The next service intent the app started with [action] (status queries are passed over). */
    fun startedService(action: String): Intent {
        var found: Intent? = null
        TestHost.waitFor {
            found = shadowOf(app).nextStartedService?.takeIf { it.action == action }
            found != null
        }
        return found!!
    }

    /** What the OS does with the app's started service intent: CONNECT creates the service, later ones reach it. */
    fun runService(service: ServiceController<BondVpnService>?, intent: Intent): ServiceController<BondVpnService> {
        val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf } ?: run {
            service?.destroy()
            Robolectric.buildService(BondVpnService::class.java, intent).create()
        }
        return running.also { it.get().onStartCommand(intent, 0, 1) }
    }
}
