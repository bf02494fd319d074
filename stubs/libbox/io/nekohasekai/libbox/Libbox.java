// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// setup and the command server.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    /** Prepares the core's directories. */
    public static void setup(SetupOptions options) {
        for (String path : new String[] {options.basePath, options.workingPath, options.tempPath}) {
            if (path != null) new File(path).mkdirs();
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        return new CommandServer(handler, platformInterface);
    }
}
