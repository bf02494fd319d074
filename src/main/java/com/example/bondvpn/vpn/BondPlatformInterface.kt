/*
 * Implements libbox's PlatformInterface on top of a VpnService: it builds and holds the TUN
 * descriptor, tracks the upstream network, and reports interfaces, CA certificates and connection
 * owners. openTun reads the routing preferences synchronously, picks an upstream network, sets up
 * a VpnService.Builder with per-app include or exclude rules, closes any earlier TUN and returns
 * the new fd. The default-interface monitor registers one ConnectivityManager callback. Each of
 * its events re-resolves the upstream network into the three volatile fields that openTun also
 * writes, then pushes the name, index and metering to the listener. getInterfaces turns usable
 * networks into libbox interface objects and fills optional members by reflection. Most failures
 * are logged and replaced with empty or fallback values.
 */
package com.example.bondvpn.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import com.example.bondvpn.data.model.VpnRoutingMode
import com.example.bondvpn.data.preferences.AppPreferences
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet6Address
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Enumeration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Android implementation of sing-box's `io.nekohasekai.libbox.PlatformInterface`,
 * backed by a [VpnService].
 */
class BondPlatformInterface(
    private val vpnService: VpnService,
) : PlatformInterface {

    /**
     * Upstream network state written by openTun and refreshActiveNetwork, which may run on the
     * ConnectivityManager callback thread. Volatile makes each write visible, but the three fields
     * are written one after another, not as one unit.
     */
    @Volatile private var activeNetwork: Network? = null
    @Volatile private var activeCaps: NetworkCapabilities? = null
    @Volatile private var activeLinkProperties: LinkProperties? = null
    private val connectivityManager = vpnService.getSystemService(VpnService.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Preferences are read through their flows, taking only the first emitted value in the load
     * helpers below.
     */
    private val appPreferences = AppPreferences(vpnService)

    /**
     * The current TUN descriptor; openTun closes it before replacing it, and getTunInterface hands
     * it to callers.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Non-null while the monitor is registered; it blocks a second registration and is cleared on
     * close.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun getTunInterface(): ParcelFileDescriptor? = tunInterface

    // ----------------------------------------------------------------------
    // TUN
    // ----------------------------------------------------------------------

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect keeps this socket out of the VPN's own routing, so libbox traffic leaves through
        // the upstream network and does not loop back into the TUN. A false result is only logged.
        val protected = vpnService.protect(fd)
        Log.d(TAG, "autoDetectInterfaceControl(fd=$fd) protect=$protected")
    }

    /**
     * Returning true has libbox pass its sockets through autoDetectInterfaceControl above.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /** True when running on an Android TV / leanback device. */
    private fun isAndroidTv(): Boolean {
        // Masking with UI_MODE_TYPE_MASK keeps only the type bits; a television UI mode or the
        // leanback feature is enough to count as TV.
        val uiModeType = vpnService.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
        return uiModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
            vpnService.packageManager.hasSystemFeature("android.software.leanback")
    }

    /**
     * MTU for the TUN interface: 1400 on Android TV, 1500 otherwise.
     */
    private fun vpnMtu(): Int = if (isAndroidTv()) 1400 else 1500

    /**
     * Each load helper blocks the calling thread until its flow emits once; any exception is
     * logged and turned into an empty set, so openTun still builds a tunnel.
     */
    private fun loadBypassPackages(): Set<String> = runCatching {
        runBlocking { appPreferences.bypassPackagesFlow.first() }
    }.getOrElse {
        Log.w(TAG, "loadBypassPackages() failed: ${it.message}")
        emptySet()
    }

    private fun loadRemoteDirectApps(): Set<String> = runCatching {
        runBlocking { appPreferences.remoteDirectAppsFlow.first() }
    }.getOrElse {
        Log.w(TAG, "loadRemoteDirectApps() failed: ${it.message}")
        emptySet()
    }

    private fun loadSocialAllowedPackages(): Set<String> = runCatching {
        runBlocking { appPreferences.socialAllowedPackagesFlow.first() }
    }.getOrElse {
        Log.w(TAG, "loadSocialAllowedPackages() failed: ${it.message}")
        emptySet()
    }

    private fun loadRemoteSocialAllowedPackages(): Set<String> = runCatching {
        runBlocking { appPreferences.remoteSocialAllowedAppsFlow.first() }
    }.getOrElse {
        Log.w(TAG, "loadRemoteSocialAllowedPackages() failed: ${it.message}")
        emptySet()
    }

    /**
     * If the read fails, NORMAL is used, so the per-app exclusion branch of openTun runs.
     */
    private fun loadRoutingMode(): VpnRoutingMode = runCatching {
        runBlocking { appPreferences.routingModeFlow.first() }
    }.getOrElse {
        Log.w(TAG, "loadRoutingMode() failed: ${it.message}")
        VpnRoutingMode.NORMAL
    }

    override fun openTun(options: TunOptions): Int {
        Log.d(TAG, "openTun() called")

        // Passing null skips the candidate step, so the system active network or the first usable
        // network is chosen; storing it here lets setUnderlyingNetworks and later monitor events
        // start from the same network.
        val candidateUpstream = pickBestUpstreamNetwork(null)
        activeNetwork = candidateUpstream
        activeCaps = candidateUpstream?.let { connectivityManager.getNetworkCapabilities(it) }
        activeLinkProperties = candidateUpstream?.let { connectivityManager.getLinkProperties(it) }

        val isTv = isAndroidTv()
        // On TV, vpnMtu gives 1400; elsewhere it gives 1500.
        val mtu = vpnMtu()
        Log.d(TAG, "openTun(): isTv=$isTv mtu=$mtu")

        val routingMode = loadRoutingMode()
        // Bypass packages: local settings plus the remote direct-apps list.
        val localBypass = loadBypassPackages()
        val remoteDirect = loadRemoteDirectApps()
        // Local and remote lists are merged by union, then trimmed, blanks are dropped and
        // duplicates collapse; e.g. {" a ", ""} plus {"a", "b"} becomes {"a", "b"}.
        val normalizedBypass = (localBypass + remoteDirect)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        // SOCIAL_ONLY: only route traffic from allowed apps through the VPN.
        val localAllowed = loadSocialAllowedPackages()
        val remoteAllowed = loadRemoteSocialAllowedPackages()
        // Allowed lists are not merged: a non-empty local list wins and the remote list is used
        // only when local is empty. If every local entry is uninstalled, the result is empty and
        // the remote entries are not consulted. Example: local {"x"} and remote {"y", "z"} give
        // just {"x"}.
        val socialAllowedPackages = (if (localAllowed.isNotEmpty()) localAllowed else remoteAllowed)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            // Only installed apps other than this one can be allowed; the rest leave the set, so
            // a list of none of them counts as empty below.
            .filter { it != vpnService.packageName && runCatching { vpnService.packageManager.getApplicationInfo(it, 0) }.isSuccess }
            .toSet()

        val builder = vpnService.Builder()
            .setSession("BondVPN")
            .setMtu(mtu)
            .addAddress(VPN_ADDR_V4, VPN_PREFIX_V4)
            .addRoute("0.0.0.0", 0)

        // Builder calls that can throw are wrapped one by one, so a rejected value skips only that
        // setting.
        try { builder.allowFamily(OsConstants.AF_INET); Log.d(TAG, "allowFamily(AF_INET) OK") }
        catch (t: Throwable) { Log.w(TAG, "allowFamily(AF_INET) failed: ${t.message}") }

        // DNS
        DEFAULT_DNS.forEach {
            // DNS servers are added one by one; a failure drops only that server.
            try { builder.addDnsServer(it); Log.d(TAG, "addDnsServer($it) OK") }
            catch (t: Throwable) { Log.w(TAG, "addDnsServer($it) failed: ${t.message}") }
        }

        when {
            // SOCIAL_ONLY applies only if at least one allowed package survived filtering;
            // otherwise, even in SOCIAL_ONLY, the NORMAL branch runs. Each branch uses only
            // allowed or only disallowed apps, because VpnService.Builder rejects mixing the two.
            routingMode == VpnRoutingMode.SOCIAL_ONLY && socialAllowedPackages.isNotEmpty() -> {
                // SOCIAL_ONLY: only explicitly allowed apps use the VPN.
                socialAllowedPackages.forEach { pkg ->
                    if (pkg.isNotBlank() && pkg != vpnService.packageName) {
                        // With an allow list, only the listed apps use the VPN, and this app is
                        // never added, so its own sockets stay outside the tunnel. An uninstalled
                        // name throws and is only logged.
                        try { builder.addAllowedApplication(pkg) }
                        catch (t: Throwable) { Log.w(TAG, "addAllowedApplication($pkg) failed: ${t.message}") }
                    }
                }
                Log.d(TAG, "Routing mode: SOCIAL_ONLY, allowed=${socialAllowedPackages.size}, local=${localAllowed.size}, remote=${remoteAllowed.size}")
            }
            else -> {
                // NORMAL: exclude this app and the bypass packages from the VPN.
                try { builder.addDisallowedApplication(vpnService.packageName) }
                catch (t: Throwable) { Log.w(TAG, "addDisallowedApplication(self) failed: ${t.message}") }
                // After the app itself is disallowed, each bypass package is disallowed in turn;
                // the self check avoids disallowing the same package twice.
                normalizedBypass.forEach { pkg ->
                    if (pkg.isNotBlank() && pkg != vpnService.packageName) {
                        try { builder.addDisallowedApplication(pkg) }
                        catch (t: Throwable) { Log.w(TAG, "addDisallowedApplication($pkg) failed: ${t.message}") }
                    }
                }
                Log.d(TAG, "Routing mode: NORMAL, bypass=${normalizedBypass.size}, local=${localBypass.size}, remote=${remoteDirect.size}")
            }
        }

        // Underlying networks are only set when there is an active one and
        // the device is NOT an Android TV.
        if (!isTv) {
            // Only the network chosen at this moment is handed over; later monitor updates change
            // the shared fields, not the established interface. On TV, no underlying network is
            // set.
            activeNetwork?.let { network ->
                builder.setUnderlyingNetworks(arrayOf(network))
                Log.d(TAG, "setUnderlyingNetworks(active) OK")
            }
        } else {
            Log.d(TAG, "setUnderlyingNetworks skipped for Android TV")
        }

        // Close old TUN if any
        tunInterface?.close()

        // establish returns null when the app has no VPN consent; the exception then goes to
        // libbox. The earlier TUN was closed just before this call.
        val pfd = builder.establish()
            ?: throw IllegalStateException("Failed to establish TUN (VPN permission not granted?)")
        tunInterface = pfd
        val fd = pfd.fd
        Log.d(TAG, "openTun() fd=$fd")
        // libbox uses the raw fd, while tunInterface keeps the owning ParcelFileDescriptor, which
        // must stay open as long as the fd is in use.
        return fd
    }

    // ----------------------------------------------------------------------
    // Default interface monitor (upstream network tracking)
    // ----------------------------------------------------------------------

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // A second start is ignored while a callback exists, so its listener receives nothing
        // until close.
        if (networkCallback != null) return
        Log.d(TAG, "startDefaultInterfaceMonitor()")

        // Every event re-runs full resolution; onLost passes null, so resolution falls back to the
        // system active network or any usable network instead of reporting empty at once.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                notifyDefaultInterface(listener, network)
            }

            override fun onLost(network: Network) {
                notifyDefaultInterface(listener, null)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                notifyDefaultInterface(listener, network)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                notifyDefaultInterface(listener, network)
            }
        }

        networkCallback = callback
        connectivityManager.registerDefaultNetworkCallback(callback)
        // The initial call gives the listener a state before the first callback arrives.
        notifyDefaultInterface(listener, null)
    }

    private fun notifyDefaultInterface(listener: InterfaceUpdateListener, network: Network?) {
        refreshActiveNetwork(network)
        val net = activeNetwork
        val props = activeLinkProperties
        val caps = activeCaps

        // No usable network, or no link properties, is reported as name "" and index -1.
        if (net == null || props == null) {
            Log.d(TAG, "updateDefaultInterface(empty)")
            listener.updateDefaultInterface("", -1, false, false)
            return
        }

        val interfaceName = props.interfaceName ?: ""
        if (interfaceName.isBlank()) {
            Log.d(TAG, "updateDefaultInterface(blank)")
            listener.updateDefaultInterface("", -1, false, false)
            return
        }

        // This runs on the caller's thread and can block for up to nine 100 ms sleeps plus the
        // lookups.
        val interfaceIndex = resolveInterfaceIndexWithRetry(interfaceName)
        // Missing NOT_METERED means metered; missing capabilities count as not metered.
        // Constrained is always reported as false.
        val isExpensive = caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: false
        val isConstrained = false

        Log.d(
            TAG,
            "updateDefaultInterface(name=$interfaceName index=$interfaceIndex expensive=$isExpensive constrained=$isConstrained)",
        )
        listener.updateDefaultInterface(interfaceName, interfaceIndex, isExpensive, isConstrained)
    }

    /**
     * The listener argument is unused; unregister errors are swallowed, and clearing the field
     * lets start register again.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.d(TAG, "closeDefaultInterfaceMonitor()")
        networkCallback?.let { cb ->
            runCatching { connectivityManager.unregisterNetworkCallback(cb) }
        }
        networkCallback = null
    }

    /**
     * Capabilities and link properties are queried again for the resolved network, so they may
     * differ from what isUsableUpstream saw.
     */
    private fun refreshActiveNetwork(candidate: Network?) {
        val resolved = pickBestUpstreamNetwork(candidate)
        activeNetwork = resolved
        activeCaps = resolved?.let { connectivityManager.getNetworkCapabilities(it) }
        activeLinkProperties = resolved?.let { connectivityManager.getLinkProperties(it) }
    }

    /**
     * Find a Network that routes to the internet — i.e. not another
     * VPN / tun interface.
     */
    private fun pickBestUpstreamNetwork(candidate: Network?): Network? {
        // Order of choice: the candidate, then the system active network, then the first usable
        // entry of allNetworks. Once the tunnel is up, the active network may be the VPN itself,
        // which isUsableUpstream rejects.
        if (candidate != null && isUsableUpstream(candidate)) return candidate
        connectivityManager.activeNetwork?.let { if (isUsableUpstream(it)) return it }
        return runCatching {
            connectivityManager.allNetworks.firstOrNull { isUsableUpstream(it) }
        }.getOrNull()
    }

    /**
     * Rejects networks with no capabilities, link properties or interface name, any VPN transport,
     * no INTERNET capability, or a name starting with "tun" in any case; e.g. "tun0" fails, while
     * "wlan0" with INTERNET passes.
     */
    private fun isUsableUpstream(network: Network): Boolean {
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        val props = connectivityManager.getLinkProperties(network) ?: return false
        val ifName = props.interfaceName ?: return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (ifName.startsWith("tun", ignoreCase = true)) return false
        return true
    }

    private fun resolveInterfaceIndexWithRetry(interfaceName: String): Int {
        // getByName may return null, or throw, while the kernel interface is not visible yet; the
        // return inside the inline runCatching leaves the method with the first index found.
        repeat(IFINDEX_RETRIES) { attempt ->
            runCatching {
                NetworkInterface.getByName(interfaceName)?.index?.let { return it }
            }
            if (attempt != IFINDEX_RETRIES - 1) {
                Thread.sleep(IFINDEX_RETRY_DELAY_MS)
            }
        }
        val fallback = stableIndexFromName(interfaceName)
        Log.w(TAG, "NetworkInterface.getByName($interfaceName) failed, using synthetic index=$fallback")
        return fallback
    }

    /**
     * Built from String.hashCode, so the same name gives the same index on every call; a hash of 0
     * maps to 1, and e.g. -5 maps to 5.
     */
    private fun stableIndexFromName(name: String): Int {
        val absHash = Math.abs(name.hashCode())
        return if (absHash == 0) 1 else absHash
    }

    // ----------------------------------------------------------------------
    // Interface enumeration
    // ----------------------------------------------------------------------

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Only usable upstream networks are listed, so the TUN and other VPNs are left out.
        val usable = runCatching {
            connectivityManager.allNetworks.toList()
        }.getOrElse { emptyList() }
            .filter { network -> isUsableUpstream(network) }

        // Java's interface list is read once and matched by name for the index, MTU, addresses and
        // flags; when no name matches, LinkProperties supply the values and the index comes from
        // the name hash.
        val system = runCatching {
            enumerationToList(NetworkInterface.getNetworkInterfaces())
        }.getOrElse { emptyList() }

        val out = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        usable.forEach { network ->
            val linkProps = connectivityManager.getLinkProperties(network) ?: return@forEach
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
            val ifaceName = linkProps.interfaceName ?: return@forEach
            if (ifaceName.startsWith("tun", ignoreCase = true)) return@forEach

            val ni = io.nekohasekai.libbox.NetworkInterface().apply {
                setName(ifaceName)
            }

            val systemIface = system.firstOrNull { it.name == ifaceName }
            ni.setIndex(systemIface?.index ?: stableIndexFromName(ifaceName))

            // The system MTU comes first, then LinkProperties, whose value is 0 when unset and is
            // passed on unchanged; vpnMtu is used only if reading throws.
            val mtu = runCatching { systemIface?.mtu ?: linkProps.mtu }.getOrElse {
                vpnMtu()
            }
            ni.setMTU(mtu)

            // Addresses become "host/prefix" strings; an entry that fails conversion is dropped.
            val addresses = if (systemIface != null) {
                systemIface.interfaceAddresses.mapNotNull { addr ->
                    runCatching { addr.toPrefix() }.getOrNull()
                }
            } else {
                // Rebuilding an IPv6 address from its raw bytes drops the scope, so a link-local
                // fe80::1%wlan0 with prefix 64 becomes "fe80::1/64".
                linkProps.linkAddresses.mapNotNull { la ->
                    val addr = la.address
                    val host = if (addr is Inet6Address) {
                        Inet6Address.getByAddress(addr.address).hostAddress
                    } else {
                        addr.hostAddress
                    }
                    if (host.isNullOrBlank()) null else "$host/${la.prefixLength}"
                }
            }
            ni.setAddresses(StringArray(addresses.iterator(), addresses.size))

            val dnsServers = linkProps.dnsServers.mapNotNull { it.hostAddress }
            // dnsServer, metered, flags and type are set by reflection; if the libbox class lacks
            // that member, the value is silently skipped.
            setPropertyIfExists(ni, "dnsServer", StringArray(dnsServers.iterator(), dnsServers.size))

            val isExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            setPropertyIfExists(ni, "metered", isExpensive)

            // Flags mix the capability-derived state with the kernel flags from the matched
            // interface.
            val flags = computeFlags(systemIface, caps)
            setPropertyIfExists(ni, "flags", flags)

            // Set interface type using Libbox constants (version-dependent names).
            val typeConst = resolveInterfaceTypeConst(caps)
            // The type is set only when the Libbox class exposes the named constant.
            if (typeConst != null) {
                setPropertyIfExists(ni, "type", typeConst)
            }

            out += ni
        }

        Log.d(TAG, "getInterfaces(): ${out.size} interface(s)")
        return InterfaceArray(out.iterator())
    }

    /**
     * INTERNET gives UP and RUNNING, so networks from getInterfaces normally start with both. Each
     * Java query can throw SocketException and is guarded on its own; e.g. a multicast-capable
     * interface yields UP|RUNNING|MULTICAST.
     */
    private fun computeFlags(jni: NetworkInterface?, caps: NetworkCapabilities): Int {
        var flags = 0
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or (android.system.OsConstants.IFF_UP or android.system.OsConstants.IFF_RUNNING)
        }
        if (jni != null) {
            runCatching { if (jni.isLoopback) flags = flags or android.system.OsConstants.IFF_LOOPBACK }
            runCatching { if (jni.isPointToPoint) flags = flags or android.system.OsConstants.IFF_POINTOPOINT }
            runCatching { if (jni.supportsMulticast()) flags = flags or android.system.OsConstants.IFF_MULTICAST }
        }
        return flags
    }

    /** Resolves the interface type constant from the Libbox class at runtime. */
    private fun resolveInterfaceTypeConst(caps: NetworkCapabilities): Int? {
        // WIFI is checked first, so a network with both Wi-Fi and cellular transport reports
        // Wi-Fi.
        val fieldName = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "InterfaceTypeWIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "InterfaceTypeCellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "InterfaceTypeEthernet"
            else -> "InterfaceTypeOther"
        }
        // getInt(null) reads a static field; a missing class or field gives null.
        return runCatching {
            val cls = Class.forName("io.nekohasekai.libbox.Libbox")
            cls.getField(fieldName).getInt(null)
        }.getOrNull()
    }

    /**
     * The first public one-argument method named "set" plus the capitalised name is used (e.g.
     * "metered" becomes setMetered), with no parameter type check; otherwise a declared field of
     * the exact name is forced accessible. Every error, including a type mismatch, is swallowed.
     */
    private fun setPropertyIfExists(target: Any, name: String, value: Any) {
        runCatching {
            val setterName = "set${name.replaceFirstChar { it.uppercaseChar() }}"
            val method = target.javaClass.methods.firstOrNull {
                it.name == setterName && it.parameterTypes.size == 1
            }
            if (method != null) {
                method.invoke(target, value)
                return
            }
            val field = runCatching { target.javaClass.getDeclaredField(name) }.getOrNull()
            if (field != null) {
                field.isAccessible = true
                field.set(target, value)
            }
        }
    }

    /**
     * A null enumeration becomes an empty list.
     */
    private fun <T> enumerationToList(enumeration: Enumeration<T>?): List<T> {
        if (enumeration == null) return emptyList()
        val out = mutableListOf<T>()
        while (enumeration.hasMoreElements()) {
            out += enumeration.nextElement()
        }
        return out
    }

    private fun InterfaceAddress.toPrefix(): String {
        val addrBytes = address
        val normalizedAddress = if (addrBytes is Inet6Address) {
            Inet6Address.getByAddress(addrBytes.address).hostAddress
        } else {
            addrBytes.hostAddress
        }
        return "$normalizedAddress/${networkPrefixLength.toInt()}"
    }

    /**
     * AndroidCAStore holds both system and user-installed CA certificates. Each is wrapped as PEM
     * with the Base64 on a single line (NO_WRAP). A failure stops the loop and returns those
     * gathered so far.
     */
    override fun systemCertificates(): StringIterator {
        val certs = mutableListOf<String>()
        try {
            val keyStore = java.security.KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)
            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement()
                val cert = keyStore.getCertificate(alias) ?: continue
                val encoded = cert.encoded
                val b64 = Base64.encodeToString(encoded, Base64.NO_WRAP)
                certs += "-----BEGIN CERTIFICATE-----\n$b64\n-----END CERTIFICATE-----"
            }
        } catch (t: Throwable) {
            Log.w(TAG, "systemCertificates() failed: ${t.message}")
        }
        Log.d(TAG, "systemCertificates(): ${certs.size} cert(s)")
        return StringArray(certs.iterator(), certs.size)
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // getConnectionOwnerUid exists only from API 29, so older devices throw here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw UnsupportedOperationException("findConnectionOwner requires Android 10+ (Q)")
        }
        // The platform lets only the active VPN app make this call, and it returns INVALID_UID
        // when no matching connection is found.
        val uid = connectivityManager.getConnectionOwnerUid(
            ipProtocol,
            java.net.InetSocketAddress(sourceAddress, sourcePort),
            java.net.InetSocketAddress(destinationAddress, destinationPort),
        )
        val owner = ConnectionOwner()
        owner.setUserId(uid)
        val pm = vpnService.packageManager
        // An unknown uid yields an empty name; when a uid is shared, only its first package is
        // reported.
        val packageName = pm.getPackagesForUid(uid)?.firstOrNull() ?: ""
        owner.setUserName(packageName)
        return owner
    }

    /**
     * Stubs: clearing the DNS cache and sending notifications do nothing, and the optional
     * features report false or null.
     */
    override fun clearDNSCache() {}

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification) {}

    override fun underNetworkExtension(): Boolean = false

    override fun useProcFS(): Boolean = false

    /**
     * Single-pass adapter over a Kotlin iterator.
     */
    private class InterfaceArray(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>,
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    /**
     * len returns the size given at construction and does not count; callers pass the list size.
     * next throws when used past the end.
     */
    private class StringArray(
        private val iterator: Iterator<String>,
        private val size: Int,
    ) : StringIterator {
        override fun len(): Int = size
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String {
            if (!hasNext()) throw java.util.NoSuchElementException("No more strings")
            return iterator.next()
        }
    }

    companion object {
        private const val TAG = "BondLibbox"

        /** TUN interface address + prefix. */
        private const val VPN_ADDR_V4 = "172.19.0.1"
        /**
         * A /30 prefix gives a four-address subnet that contains the TUN address.
         */
        private const val VPN_PREFIX_V4 = 30

        private val DEFAULT_DNS = listOf("1.1.1.1", "8.8.8.8")

        /**
         * Ten lookups with 100 ms between them, so at most nine sleeps, or 900 ms.
         */
        private const val IFINDEX_RETRIES = 10
        private const val IFINDEX_RETRY_DELAY_MS = 100L
    }
}
