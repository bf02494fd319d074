// Stand-in for the libbox core library (io.nekohasekai.libbox, sing-box for Android), written from the app's callers:
// the tun inbound of the config as the core hands it to PlatformInterface.openTun.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final List<String> address = new ArrayList<>();
    private final int mtu;
    private final boolean autoRoute;

    TunOptions(JSONObject tun) {
        // "address" (sing-box 1.10+) or the older "inet4_address"/"inet6_address"; each a string or a list.
        for (String key : new String[] {"address", "inet4_address", "inet6_address"}) {
            Object value = tun.opt(key);
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) address.add(((JSONArray) value).optString(i));
            } else if (value instanceof String) {
                address.add((String) value);
            }
        }
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route");
    }

    /** The tunnel's addresses as "ip/prefix". */
    public StringIterator getAddress() {
        final Iterator<String> it = address.iterator();
        return new StringIterator() {
            public int len() {
                return address.size();
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public String next() {
                return it.next();
            }
        };
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
