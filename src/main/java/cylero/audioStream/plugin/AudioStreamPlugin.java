/*
 * Adds audio streaming to the host: createPlugin stores the connection manager and workspace,
 * builds one panel around the shared player, binds it to the shell tab and registers two peer
 * actions. Each action opens or focuses the tab and sets the panel's destination. Incoming audio
 * frames from other users are reported to the panel and, when receiving is enabled, pushed to the
 * player. Until createPlugin runs, the panel is null and incoming messages are ignored.
 */
package cylero.audioStream.plugin;

import java.util.List;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.audioStream.GUI.AudioStreamPanel;
import cylero.audioStream.control.AudioPlayer;
import cylero.audioStream.net.AudioStreamMessage;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.presentation.shell.PeerIpv4;

/**
 * Audio streaming plugin: shows its panel in a shell tab and registers peer actions
 * that open the tab with a chosen destination.
 */
public class AudioStreamPlugin extends Plugin {

    private AudioStreamPanel panel;
    private PluginWorkspace workspace;
    private ConnectionManager connectionManager;
    /** One player shared by all senders. */
    private final AudioPlayer player = new AudioPlayer();

    @Override public String getName() { return "AudioStream"; }
    @Override public String getDisplayName() { return "Transmitir áudio"; }
    @Override public String getAuthor() { return "Trabalho de faculdade"; }
    @Override public String getVersion() { return "0.1"; }
    @Override public String getIdentifier() { return "Cylero.AudioStream"; }

    @Override
    public void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace) {
        this.connectionManager = connectionManager;
        this.workspace = workspace;
        // The panel gets the same player that receiveMessage feeds, so the panel and incoming
        // playback share one player.
        this.panel = new AudioStreamPanel(connectionManager, player);

        // Route the whole tab to the shell. No transmission is started here;
        // closing the tab stops it.
        bindShellWorkspaceContent(panel);
        // Registered only after panel and workspace are assigned, because the action lambdas use
        // both when they run.
        installPeerActions(workspace.peerActions());
    }

    @Override
    public void onShellTabClosed() {
        // Guards a tab close that happens before createPlugin has built the panel.
        if (panel != null) {
            panel.stopTransmitting();
        }
    }

    @Override
    public void installPeerActions(PeerActionsRegistrar registrar) {
        registrar.register(PeerAction.of(
                "audiostream.all",
                "Transmitir áudio para todos",
                PeerActionTarget.ALL_PEERS,
                target -> {
                    workspace.openOrFocusTab(getIdentifier(), getDisplayName());
                    // The all-peers action sets an empty destination string.
                    panel.setDestinationIp("");
                }));
        registrar.register(PeerAction.of(
                "audiostream.peer",
                "Transmitir áudio para esta pessoa",
                PeerActionTarget.SINGLE_PEER,
                target -> {
                    workspace.openOrFocusTab(getIdentifier(), getDisplayName());
                    // If the target is not a Single or the peer has no address, the tab still
                    // opens but the destination keeps its previous value.
                    if (target instanceof PeerTarget.Single single) {
                        single.peer().getInetAddress()
                                .ifPresent(addr -> panel.setDestinationIp(PeerIpv4.fromInetAddress(addr)));
                    }
                }));
    }

    @Override
    public List<Class<? extends Message>> getMessages() {
        return List.of(AudioStreamMessage.class);
    }

    @Override
    public void receiveMessage(Message message) {
        if (!(message instanceof AudioStreamMessage audioMsg) || panel == null) {
            return;
        }
        String localName = connectionManager.getUserName();
        // When the local name is null it matches nothing, so every frame, our own included, goes
        // on to the panel.
        if (localName != null && localName.equals(audioMsg.getName())) {
            return; // skip our own frames
        }
        // The sender is reported even when receiving is disabled; only playback depends on the
        // flag.
        panel.reportReceived(audioMsg.getName());
        if (panel.isReceiveEnabled()) {
            player.push(audioMsg.getName(), audioMsg.getSequence(), audioMsg.getAudio());
        }
    }
}
