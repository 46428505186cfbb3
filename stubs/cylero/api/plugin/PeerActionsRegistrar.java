package cylero.api.plugin;

import cylero.application.peeractions.PeerAction;

/** Stand-in for the host program's list of actions offered on peers. */
public interface PeerActionsRegistrar {

    void register(PeerAction action);
}
