// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// what the core reports to the app (serviceStop when the service ends on its own, serviceReload after a reload).
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();

    void serviceReload();

    void serviceStop();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);
}
