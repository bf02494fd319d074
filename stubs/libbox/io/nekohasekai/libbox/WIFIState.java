// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// a type only (the app returns none).
package io.nekohasekai.libbox;

public final class WIFIState {
}
