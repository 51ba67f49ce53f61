/*
 * Value object for one connection route, made of the target address, the proxy and the resolved
 * socket address, and compared field by field.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Address;
import okhttp3.HttpUrl;
import okhttp3.internal.HostnamesKt;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    @Override
    public final boolean equals(Object obj) {
        // socketAddress is compared through Compare.areEqual, while address and proxy use equals
        // directly.
        return (obj instanceof Route) && ((Route) obj).address.equals(this.address) && ((Route) obj).proxy.equals(this.proxy) && Compare.areEqual(((Route) obj).socketAddress, this.socketAddress);
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields with the usual 31 multiplier, seeded with 527, so equal
        // routes hash equally.
        return this.socketAddress.hashCode() + ((this.proxy.hashCode() + ((this.address.hashCode() + 527) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        HttpUrl url = this.address.url();
        String host = url.host();
        InetAddress inetAddress = this.socketAddress.getAddress();
        String resolved = null;
        if (inetAddress != null) {
            String hostAddress = inetAddress.getHostAddress();
            resolved = hostAddress != null ? HostnamesKt.toCanonicalHost(hostAddress) : hostAddress;
        }
        // Hosts containing ':' are IPv6 literals and are wrapped in brackets.
        if (StringUtils.contains(host, ':')) {
            sb.append("[");
            sb.append(host);
            sb.append("]");
        } else {
            sb.append(host);
        }
        if (url.port() != this.socketAddress.getPort() || host.equals(resolved)) {
            sb.append(":");
            sb.append(url.port());
        }
        if (!host.equals(resolved)) {
            sb.append(this.proxy.equals(Proxy.NO_PROXY) ? " at " : " via proxy ");
            if (resolved == null) {
                sb.append("<unresolved>");
            } else if (StringUtils.contains(resolved, ':')) {
                sb.append("[");
                sb.append(resolved);
                sb.append("]");
            } else {
                sb.append(resolved);
            }
            sb.append(":");
            sb.append(this.socketAddress.getPort());
        }
        return sb.toString();
    }
}
