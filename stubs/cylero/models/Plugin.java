package cylero.models;

import java.util.List;

import javax.swing.JComponent;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

/** Stand-in for the host program's plug-in base class. */
public abstract class Plugin {

    private JComponent shellWorkspaceContent;

    public abstract String getName();
    public abstract String getDisplayName();
    public abstract String getAuthor();
    public abstract String getVersion();
    public abstract String getIdentifier();

    /** Called once by the host after loading the plug-in. */
    public abstract void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace);

    /** Called by the host when the user closes the plug-in's tab. */
    public void onShellTabClosed() {
    }

    public void installPeerActions(PeerActionsRegistrar registrar) {
    }

    /** Message classes that the host hands to {@link #receiveMessage}. */
    public List<Class<? extends Message>> getMessages() {
        return List.of();
    }

    public void receiveMessage(Message message) {
    }

    /** Sets the component that the host shows in the plug-in's tab. */
    protected void bindShellWorkspaceContent(JComponent content) {
        this.shellWorkspaceContent = content;
    }

    public JComponent getShellWorkspaceContent() {
        return shellWorkspaceContent;
    }
}
