package cylero.application.messaging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.List;

import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

/**
 * Stand-in for the host program's message dispatcher: one message is one datagram, sent to every
 * address of the peer list (everyone) or to the one target peer. No multicast group is used.
 */
public final class MessageDispatcher {

    private MessageDispatcher() {
    }

    public static void send(ConnectionManager connectionManager, Message message, SendTarget target,
            TransportMode mode) {
        List<InetAddress> to = target.peer() == null ? connectionManager.getPeers() : List.of(target.peer());
        try {
            for (InetAddress address : to) {
                connectionManager.send(message, address);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
