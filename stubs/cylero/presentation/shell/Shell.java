package cylero.presentation.shell;

import java.awt.Component;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.control.ConnectionManager;
import cylero.models.Plugin;

/**
 * Stand-in for the host program's shell: loads the plug-ins named as arguments and shows a window
 * with a tab per opened plug-in and menus for the plug-ins and their peer actions. Settings
 * (system properties): shell.user, shell.address, shell.port, shell.peers (comma-separated).
 */
public final class Shell implements PluginWorkspace, PeerActionsRegistrar {

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<PeerAction> actions = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String user = System.getProperty("shell.user", System.getProperty("user.name"));
        InetAddress address = InetAddress.getByName(System.getProperty("shell.address", "127.0.0.1"));
        List<InetAddress> peers = new ArrayList<>();
        for (String peer : System.getProperty("shell.peers", "").split(",")) {
            if (!peer.isBlank()) {
                peers.add(InetAddress.getByName(peer.trim()));
            }
        }
        ConnectionManager connectionManager =
                new ConnectionManager(user, address, Integer.getInteger("shell.port", 47000), peers);
        Shell shell = new Shell();
        for (String className : args) {
            Plugin plugin = (Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
            shell.plugins.add(plugin);
            plugin.createPlugin(connectionManager, shell);
        }
        connectionManager.startReceiving(shell.plugins);
        SwingUtilities.invokeLater(() -> shell.show(user, peers));
    }

    private void show(String user, List<InetAddress> peers) {
        JMenu pluginMenu = new JMenu("Plug-ins");
        for (Plugin plugin : plugins) {
            pluginMenu.add(item(plugin.getDisplayName(),
                    () -> openOrFocusTab(plugin.getIdentifier(), plugin.getDisplayName())));
        }
        pluginMenu.add(item("Fechar aba", this::closeSelectedTab));
        JMenu peerMenu = new JMenu("Pessoas");
        for (InetAddress peer : peers) {
            JMenu menu = new JMenu(PeerIpv4.fromInetAddress(peer));
            addActions(menu, PeerActionTarget.SINGLE_PEER, new PeerTarget.Single(new PeerTarget.Peer(peer)));
            peerMenu.add(menu);
        }
        JMenu allMenu = new JMenu("Todos");
        addActions(allMenu, PeerActionTarget.ALL_PEERS, new PeerTarget.All());

        JMenuBar bar = new JMenuBar();
        bar.add(pluginMenu);
        bar.add(peerMenu);
        bar.add(allMenu);
        JFrame frame = new JFrame(user);
        frame.setJMenuBar(bar);
        frame.add(tabs);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 400);
        frame.setVisible(true);
    }

    private void addActions(JMenu menu, PeerActionTarget kind, PeerTarget target) {
        for (PeerAction action : actions) {
            if (action.target() == kind) {
                menu.add(item(action.label(), () -> action.handler().accept(target)));
            }
        }
    }

    private static JMenuItem item(String label, Runnable onClick) {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(e -> onClick.run());
        return item;
    }

    @Override
    public PeerActionsRegistrar peerActions() {
        return this;
    }

    @Override
    public void register(PeerAction action) {
        actions.add(action);
    }

    @Override
    public void openOrFocusTab(String identifier, String title) {
        for (Plugin plugin : plugins) {
            if (plugin.getIdentifier().equals(identifier)) {
                Component content = plugin.getShellWorkspaceContent();
                if (tabs.indexOfComponent(content) < 0) {
                    tabs.addTab(title, content);
                }
                tabs.setSelectedComponent(content);
            }
        }
    }

    /** Removes the selected tab and tells its plug-in. */
    private void closeSelectedTab() {
        Component content = tabs.getSelectedComponent();
        for (Plugin plugin : plugins) {
            if (content != null && plugin.getShellWorkspaceContent() == content) {
                tabs.remove(content);
                plugin.onShellTabClosed();
            }
        }
    }
}
