package cylero.application.peeractions;

/** Stand-in for the host program's kinds of peer action. */
public enum PeerActionTarget {
    ALL_PEERS,
    SINGLE_PEER
}
