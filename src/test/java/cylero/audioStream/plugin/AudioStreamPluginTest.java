/*
 * Drives two plug-in instances over real UDP through the Swing components of their tabs. Both
 * connection managers bind one shared port and hold both loopback addresses as peers, so sending
 * to everyone also reaches the sender. Components are found by exact class in a depth-first walk,
 * and the status is read from the last JLabel. waitUntil and assertNoMoreReceived poll or pause,
 * because frames arrive on the receive thread.
 */
package cylero.audioStream.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.audioStream.net.AudioStreamMessage;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

/** Two instances, ana on 127.0.0.1 and bia on 127.0.0.2, joined as the shell joins them. */
class AudioStreamPluginTest {

    /** Records what the host hands to the plug-in, then lets the plug-in handle it. */
    static class RecordingPlugin extends AudioStreamPlugin implements PluginWorkspace {
        /**
         * ConnectionManager's receive thread fills this while the test thread reads it, hence the
         * copy-on-write list.
         */
        final List<AudioStreamMessage> received = new CopyOnWriteArrayList<>();
        final List<PeerAction> actions = new ArrayList<>();
        final List<String> openedTabs = new ArrayList<>();

        @Override
        public void receiveMessage(Message message) {
            received.add((AudioStreamMessage) message);
            // Passes the frame on after recording it, so the plug-in still plays it and reports on
            // it.
            super.receiveMessage(message);
        }

        @Override
        public PeerActionsRegistrar peerActions() {
            // The method reference makes the list's add the registrar's single method, so each
            // registered action is appended in order.
            return actions::add;
        }

        @Override
        public void openOrFocusTab(String identifier, String title) {
            openedTabs.add(identifier + " " + title);
        }
    }

    private RecordingPlugin ana;
    private RecordingPlugin bia;

    @BeforeEach
    void startTwoInstances() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.1");
        InetAddress b = InetAddress.getByName("127.0.0.2");
        int port;
        // Binding port 0 and closing the socket gives a port that was free; both managers then
        // bind it, each on its own address.
        try (DatagramSocket free = new DatagramSocket(0, a)) {
            port = free.getLocalPort();
        }
        // Both peer lists contain a and b, so ana's "everyone" includes ana itself.
        ana = start(new ConnectionManager("ana", a, port, List.of(a, b)));
        bia = start(new ConnectionManager("bia", b, port, List.of(a, b)));
    }

    private static RecordingPlugin start(ConnectionManager connectionManager) {
        RecordingPlugin plugin = new RecordingPlugin();
        // The plug-in is its own workspace, so its actions and tab requests land in the recording
        // lists; as in the shell, it is created before the receive thread can hand it messages.
        plugin.createPlugin(connectionManager, plugin);
        connectionManager.startReceiving(List.of(plugin));
        return plugin;
    }

    @Test
    void transmitsToEveryoneUntilToggledOff() throws Exception {
        JToggleButton toggle = find(ana, JToggleButton.class);
        toggle.doClick();
        waitUntil(() -> bia.received.size() >= 3);
        toggle.doClick();

        List<AudioStreamMessage> got = List.copyOf(bia.received);
        // Later frames only have to rise, not follow one another, so a lost datagram does not fail
        // the test.
        assertEquals(0, got.get(0).getSequence());
        for (int i = 0; i < got.size(); i++) {
            assertEquals("ana", got.get(i).getName());
            assertTrue(i == 0 || got.get(i).getSequence() > got.get(i - 1).getSequence());
        }
        assertNoMoreReceived(bia);
    }

    @Test
    void transmitsToOnePeerOrShowsTheError() throws Exception {
        JToggleButton toggle = find(ana, JToggleButton.class);
        // A destination in the text field makes the next transmission go only to that peer.
        find(ana, JTextField.class).setText("127.0.0.2");
        toggle.doClick();
        waitUntil(() -> bia.received.size() >= 3);
        toggle.doClick();
        assertTrue(ana.received.isEmpty(), "ana's own address is on the peer list, yet gets nothing");

        // Text that cannot be parsed as an address (an IPv6 form may hold only one "::"), so the
        // toggle must fall back to unselected and the status must show the error.
        find(ana, JTextField.class).setText("1::2::3");
        toggle.doClick();
        assertFalse(toggle.isSelected());
        Thread.sleep(1200); // past a status refresh
        assertTrue(status(ana).contains("Erro: "), status(ana));
    }

    @Test
    void reportsAndPlaysOtherSendersOnly() throws Exception {
        // Were ana's own frame played, it would hold the player and bia's frames would be ignored.
        ana.receiveMessage(new AudioStreamMessage("ana", 0, new byte[512]));
        // Called directly rather than over the network; bia's 0 then 3 leave a gap of two, as the
        // status expects.
        ana.receiveMessage(new AudioStreamMessage("bia", 0, new byte[512]));
        ana.receiveMessage(new AudioStreamMessage("bia", 3, new byte[512]));
        waitUntil(() -> status(ana).contains("Recebendo de bia (perdidos: 2)"));

        // With bia's checkbox cleared, the same gap from 0 to 3 is expected to report 0 lost.
        find(bia, JCheckBox.class).setSelected(false);
        bia.receiveMessage(new AudioStreamMessage("ana", 0, new byte[512]));
        bia.receiveMessage(new AudioStreamMessage("ana", 3, new byte[512]));
        waitUntil(() -> status(bia).contains("Recebendo de ana (perdidos: 0)"));
    }

    @Test
    void peerActionsOpenTheTabWithADestination() throws Exception {
        JTextField destination = find(ana, JTextField.class);
        // Actions are read in registration order: the everyone action first, then the single-peer
        // one.
        PeerAction everyone = ana.actions.get(0);
        PeerAction onePeer = ana.actions.get(1);
        assertEquals(PeerActionTarget.ALL_PEERS, everyone.target());
        assertEquals(PeerActionTarget.SINGLE_PEER, onePeer.target());

        onePeer.handler().accept(new PeerTarget.Single(new PeerTarget.Peer(InetAddress.getByName("127.0.0.2"))));
        assertEquals("127.0.0.2", destination.getText());
        // A peer with no known address leaves the destination as it was.
        onePeer.handler().accept(new PeerTarget.Single(new PeerTarget.Peer(null)));
        assertEquals("127.0.0.2", destination.getText());
        everyone.handler().accept(new PeerTarget.All());
        assertEquals("", destination.getText());
        // Each of the three handler calls, including the one with no address, asks to open or
        // focus the tab.
        assertEquals(List.of("Cylero.AudioStream Transmitir áudio", "Cylero.AudioStream Transmitir áudio",
                "Cylero.AudioStream Transmitir áudio"), ana.openedTabs);
    }

    @Test
    void closingTheTabStopsTransmission() throws Exception {
        JToggleButton toggle = find(ana, JToggleButton.class);
        toggle.doClick();
        waitUntil(() -> !bia.received.isEmpty());
        // The shell calls this when the user closes the tab; it must unselect the toggle and stop
        // the frames.
        ana.onShellTabClosed();
        assertFalse(toggle.isSelected());
        assertNoMoreReceived(bia);
    }

    @Test
    void listsTheSystemDefaultDeviceFirst() {
        assertEquals("Padrão do sistema", find(ana, JComboBox.class).getItemAt(0).toString());
    }

    private static void assertNoMoreReceived(RecordingPlugin receiver) throws InterruptedException {
        // The first pause lets datagrams in flight arrive; the count must then hold through the
        // second.
        Thread.sleep(300);
        int count = receiver.received.size();
        Thread.sleep(300);
        assertEquals(count, receiver.received.size());
    }

    private static String status(RecordingPlugin plugin) {
        List<JLabel> labels = new ArrayList<>();
        // The status is the last JLabel in depth-first order of the tab's components.
        collect(plugin.getShellWorkspaceContent(), JLabel.class, labels);
        return labels.get(labels.size() - 1).getText();
    }

    /** The first component of exactly this class in the plug-in's tab. */
    private static <T extends Component> T find(RecordingPlugin plugin, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(plugin.getShellWorkspaceContent(), type, found);
        // Throws IndexOutOfBoundsException when the tab holds no component of that class.
        return found.get(0);
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        // Exact class comparison keeps subclasses out: a JCheckBox, itself a JToggleButton, is not
        // returned when looking for a JToggleButton.
        if (component.getClass() == type) {
            found.add(type.cast(component));
        }
        // The walk is depth-first, each container before its children, which fixes the order that
        // find and status rely on.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, found);
            }
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 250 rounds, about 5 seconds; the assertion below checks
        // the condition again, so a timeout fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
