package cylero.application.peeractions;

import java.net.InetAddress;
import java.util.Optional;

/** Stand-in for the host program's target of a peer action: one peer, or all of them. */
public interface PeerTarget {

    record Single(Peer peer) implements PeerTarget {
    }

    record All() implements PeerTarget {
    }

    /** A known peer; its address may be unknown (null). */
    record Peer(InetAddress address) {
        public Optional<InetAddress> getInetAddress() {
            return Optional.ofNullable(address);
        }
    }
}
