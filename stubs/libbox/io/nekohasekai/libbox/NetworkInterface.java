// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// one network interface as PlatformInterface.getInterfaces describes it (only the setters the app calls).
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }
}
