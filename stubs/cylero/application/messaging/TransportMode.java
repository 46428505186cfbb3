package cylero.application.messaging;

/** Stand-in for the host program's transport modes; the stand-in sends both as UDP datagrams. */
public enum TransportMode {
    MULTICAST_UDP,
    UNICAST_UDP
}
