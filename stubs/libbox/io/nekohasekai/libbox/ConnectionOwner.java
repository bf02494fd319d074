// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// the owner of a connection as PlatformInterface.findConnectionOwner reports it.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId;
    private String userName;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
