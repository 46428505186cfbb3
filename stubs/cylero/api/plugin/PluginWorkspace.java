package cylero.api.plugin;

/** Stand-in for the host program's workspace handed to each plug-in. */
public interface PluginWorkspace {

    PeerActionsRegistrar peerActions();

    /** Selects the plug-in's tab, opening it with the given title if it is not open. */
    void openOrFocusTab(String identifier, String title);
}
