// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// what the core asks of the platform; the app implements it in BondPlatformInterface.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);

    boolean usePlatformAutoDetectInterfaceControl();

    /** Opens the tunnel for the config's tun inbound; returns its file descriptor, which stays the platform's. */
    int openTun(TunOptions options);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    StringIterator systemCertificates();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort);

    void clearDNSCache();

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    void sendNotification(Notification notification);

    boolean underNetworkExtension();

    boolean useProcFS();
}
