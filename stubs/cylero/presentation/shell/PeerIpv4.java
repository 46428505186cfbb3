package cylero.presentation.shell;

import java.net.InetAddress;

/** Stand-in for the host program's IPv4 text helper. */
public final class PeerIpv4 {

    private PeerIpv4() {
    }

    /** The address as dotted IPv4 text. */
    public static String fromInetAddress(InetAddress address) {
        return address.getHostAddress();
    }
}
