// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// the command server that runs the service. startOrReloadService parses the sing-box config, opens the tunnel of its
// tun inbound through PlatformInterface.openTun, and serves its mixed/socks inbounds (SOCKS5 CONNECT without auth;
// "mixed" also HTTP CONNECT and plain HTTP proxying), relaying each connection directly to its destination (the
// outbounds are not spoken). No packets are read from the tunnel, so its descriptor is not taken (nor dup'ed).
package io.nekohasekai.libbox;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final CommandServerHandler handler;
    private final PlatformInterface platformInterface;
    private BoxService service;
    private boolean closed;

    CommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        this.handler = handler;
        this.platformInterface = platformInterface;
    }

    /** The listener for command clients is not part of this stand-in: the app has none. */
    public synchronized void start() {
        if (closed) throw new IllegalStateException("command server closed");
    }

    /** Starts the service for the config, or replaces the running one and reports a reload. */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        // The OverrideOptions argument is never read in this stub, whereas the real core applies
        // its overrides to the service it starts.
        boolean reload;
        synchronized (this) {
            if (closed) throw new IllegalStateException("command server closed");
            // The config is only parsed as JSON, and inbounds of other types, outbounds and routes
            // are skipped. The real core instead checks the options and rejects a config it cannot
            // build.
            JSONObject config = new JSONObject(configContent);
            reload = service != null;
            if (reload) closeService();
            service = new BoxService(config);
        }
        if (reload) handler.serviceReload();
    }

    public synchronized void closeService() {
        if (service != null) service.close();
        service = null;
    }

    public synchronized void close() {
        closeService();
        closed = true;
    }

    /** The service ended on its own (a listener failed): close it and tell the handler. */
    private void serviceFailed(BoxService failed) {
        synchronized (this) {
            if (service != failed) return;
            closeService();
        }
        handler.serviceStop();
    }

    private final class BoxService {
        private final List<ServerSocket> listeners = new ArrayList<>();
        private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        private volatile boolean closed;

        BoxService(JSONObject config) throws Exception {
            JSONArray inbounds = config.optJSONArray("inbounds");
            try {
                for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                    JSONObject inbound = inbounds.optJSONObject(i);
                    String type = inbound == null ? "" : inbound.optString("type");
                    if (type.equals("tun")) {
                        // The tunnel is opened with a default TunOptions rather than one filled
                        // from the tun inbound's addresses, MTU and routes, which is what the real
                        // core passes to openTun.
                        int fd = platformInterface.openTun(new TunOptions());
                        if (fd < 0) throw new IllegalStateException("open tun: bad file descriptor " + fd);
                    } else if (type.equals("mixed") || type.equals("socks")) {
                        listen(inbound.optString("listen", "127.0.0.1"), inbound.optInt("listen_port"), type.equals("mixed"));
                    }
                }
            } catch (Exception e) {
                close();
                throw e;
            }
        }

        private void listen(String host, int port, final boolean mixed) throws IOException {
            final ServerSocket server = new ServerSocket();
            listeners.add(server);
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
            daemon("libbox-inbound-" + port, new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            final Socket client = server.accept();
                            sockets.add(client);
                            daemon("libbox-conn", new Runnable() {
                                public void run() {
                                    serve(client, mixed);
                                }
                            });
                        }
                    } catch (IOException e) {
                        if (!closed) serviceFailed(BoxService.this);
                    }
                }
            });
        }

        /** The tunnel's descriptor stays the platform's to close (the real core closes only its own dup of it). */
        void close() {
            closed = true;
            for (ServerSocket server : listeners) closeQuietly(server);
            for (Socket socket : sockets) closeQuietly(socket);
        }

        private void serve(Socket client, boolean mixed) {
            Socket remote = null;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                OutputStream out = client.getOutputStream();
                in.mark(1);
                int first = in.read();
                in.reset();
                // Only a SOCKS5 greeting is recognised here. A SOCKS4 first byte of 4 goes to the
                // HTTP parser on a mixed inbound, or is closed on a socks one, while the real
                // socks and mixed inbounds also accept SOCKS4/4a.
                if (first == 5) {
                    remote = socks5(in, out);
                } else if (mixed && first > 0) {
                    remote = http(in, out);
                }
                if (remote != null) relay(in, client, remote);
            } catch (IOException ignored) {
                // the client went away
            } finally {
                closeQuietly(client);
                closeQuietly(remote);
            }
        }

        private Socket socks5(DataInputStream in, OutputStream out) throws IOException {
            in.readUnsignedByte();
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            // Users configured on the inbound are not read, and only the no-auth method is
            // offered. The real inbound also performs username/password authentication when users
            // are set.
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            out.flush();
            if (!noAuth) return null;

            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            String host;
            if (addressType == 1 || addressType == 4) {
                byte[] address = new byte[addressType == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (addressType == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.ISO_8859_1);
            } else {
                socksReply(out, 8);
                return null;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT (1) is served, and UDP ASSOCIATE gets reply 7 here, though the real
            // socks inbound supports UDP.
            if (command != 1) {
                socksReply(out, 7);
                return null;
            }
            Socket remote;
            try {
                remote = connect(host, port);
            } catch (IOException e) {
                socksReply(out, e instanceof ConnectException ? 5 : 4);
                return null;
            }
            socksReply(out, 0);
            return remote;
        }

        private void socksReply(OutputStream out, int code) throws IOException {
            out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
        }

        private Socket http(DataInputStream in, OutputStream out) throws IOException {
            String[] request = readLine(in).split(" ");
            List<String> headers = new ArrayList<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) headers.add(line);
            if (request.length < 3) return httpReply(out, "400 Bad Request");

            if (request[0].equalsIgnoreCase("CONNECT")) {
                int colon = request[1].lastIndexOf(':');
                Socket remote;
                try {
                    remote = connect(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                } catch (IOException | RuntimeException e) {
                    return httpReply(out, "502 Bad Gateway");
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return remote;
            }

            // Plain HTTP: the absolute URI becomes origin form; one request per connection.
            URI uri = URI.create(request[1]);
            if (uri.getHost() == null) return httpReply(out, "400 Bad Request");
            Socket remote;
            try {
                remote = connect(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
            } catch (IOException e) {
                return httpReply(out, "502 Bad Gateway");
            }
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            StringBuilder head = new StringBuilder(request[0]).append(' ').append(path)
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(' ').append(request[2]).append("\r\n");
            for (String header : headers) {
                String name = header.toLowerCase();
                if (!name.startsWith("proxy-") && !name.startsWith("connection:")) head.append(header).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            remote.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            return remote;
        }

        private Socket httpReply(OutputStream out, String status) throws IOException {
            out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return null;
        }

        private String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) throw new IOException("connection closed");
                if (b != '\r') line.append((char) b);
            }
            return line.toString();
        }

        private Socket connect(String host, int port) throws IOException {
            Socket remote = new Socket();
            sockets.add(remote);
            if (closed) closeQuietly(remote);
            remote.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return remote;
        }

        /** Client to remote on its own thread (half-closing the remote at the client's end); remote to client here. */
        private void relay(final InputStream clientIn, final Socket client, final Socket remote) throws IOException {
            daemon("libbox-relay", new Runnable() {
                public void run() {
                    try {
                        pipe(clientIn, remote.getOutputStream());
                        remote.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                }
            });
            pipe(remote.getInputStream(), client.getOutputStream());
        }

        private void pipe(InputStream from, OutputStream to) throws IOException {
            byte[] buffer = new byte[16384];
            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                to.write(buffer, 0, n);
                to.flush();
            }
        }

        private void closeQuietly(java.io.Closeable closeable) {
            if (closeable == null) return;
            if (closeable instanceof Socket) sockets.remove(closeable);
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
