// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// a type only (the app ignores notifications from the core).
package io.nekohasekai.libbox;

public final class Notification {
}
