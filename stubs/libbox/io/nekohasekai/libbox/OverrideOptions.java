// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// the options CommandServer.startOrReloadService takes (auto redirect needs root; this stand-in never redirects).
package io.nekohasekai.libbox;

public final class OverrideOptions {
    public boolean autoRedirect;
}
