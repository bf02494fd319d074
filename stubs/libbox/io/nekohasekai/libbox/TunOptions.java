// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// what the core hands to PlatformInterface.openTun for the config's tun inbound; the app reads none of it.
package io.nekohasekai.libbox;

public final class TunOptions {
    TunOptions() {
    }
}
