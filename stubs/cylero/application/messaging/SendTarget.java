package cylero.application.messaging;

import java.net.InetAddress;

/** Stand-in for the host program's send target: one peer, or everyone when peer is null. */
public record SendTarget(InetAddress peer) {

    public static SendTarget broadcastAll() {
        return new SendTarget(null);
    }

    public static SendTarget singlePeer(InetAddress peer) {
        return new SendTarget(peer);
    }
}
