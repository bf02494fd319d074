// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// a type only (the app's handler never returns one).
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
