package cylero.application.peeractions;

import java.util.function.Consumer;

/** Stand-in for the host program's peer action: a labelled handler offered on one or all peers. */
public record PeerAction(String id, String label, PeerActionTarget target, Consumer<PeerTarget> handler) {

    public static PeerAction of(String id, String label, PeerActionTarget target, Consumer<PeerTarget> handler) {
        return new PeerAction(id, label, target, handler);
    }
}
