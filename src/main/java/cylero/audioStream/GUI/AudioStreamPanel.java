/*
 * Swing panel that lets the user pick a capture device and a destination, turns an AudioCapture on
 * and off, and shows a status line. The toggle's action listener calls startTransmitting or
 * stopTransmitting, and those two own the capture field. A one-second Swing timer rebuilds the
 * status from four things: that capture, the last start error, the sender and time recorded by
 * reportReceived, and the player's loss count. The panel only reads from the AudioPlayer;
 * isReceiveEnabled just exposes the checkbox to the code that plays audio.
 */
package cylero.audioStream.GUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.net.InetAddress;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import cylero.application.messaging.MessageDispatcher;
import cylero.application.messaging.SendTarget;
import cylero.application.messaging.TransportMode;
import cylero.audioStream.control.AudioCapture;
import cylero.audioStream.control.AudioFormatConfig;
import cylero.audioStream.control.AudioPlayer;
import cylero.control.ConnectionManager;

public class AudioStreamPanel extends JPanel {

    private final ConnectionManager connectionManager;
    private final AudioPlayer player;

    /** Item do combo de dispositivos de entrada. */
    private static final class DeviceItem {
        private final Mixer.Info info;
        private final String label;

        DeviceItem(Mixer.Info info, String label) {
            this.info = info;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final JComboBox<DeviceItem> deviceCombo = new JComboBox<>();
    private final JTextField destinationField = new JTextField(14);
    private final JToggleButton transmitToggle = new JToggleButton("Transmitir (desligado)");
    private final JCheckBox receiveCheck = new JCheckBox("Tocar áudio recebido", true);
    private final JLabel statusLabel = new JLabel(" ");

    private AudioCapture capture;
    /** Message of the last failed start, kept by refreshStatus until the next start. */
    private String lastError;
    /**
     * Volatile so that the timer's reads see values written by whichever thread calls
     * reportReceived.
     */
    private volatile String lastSender;
    private volatile long lastReceiveMillis;

    public AudioStreamPanel(ConnectionManager connectionManager, AudioPlayer player) {
        this.connectionManager = connectionManager;
        this.player = player;
        buildLayout();
        loadDevices();

        transmitToggle.addActionListener(e -> {
            if (transmitToggle.isSelected()) {
                startTransmitting();
            } else {
                stopTransmitting();
            }
        });

        // The timer fires on the Swing event thread, so refreshStatus can touch the label
        // directly; it is never stopped.
        new Timer(1000, e -> refreshStatus()).start();
    }

    private void buildLayout() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        form.add(row(new JLabel("Dispositivo de entrada (saída do Mixxx):"), deviceCombo));
        form.add(row(new JLabel("Destino (IP; vazio = todos, multicast):"), destinationField));
        form.add(row(transmitToggle));
        form.add(Box.createVerticalStrut(8));
        form.add(row(receiveCheck));
        form.add(Box.createVerticalStrut(8));
        form.add(row(statusLabel));

        add(form, BorderLayout.NORTH);
    }

    private static JPanel row(Component... components) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        for (Component c : components) {
            p.add(c);
        }
        return p;
    }

    /** Lista os mixers com linha de captura no formato de áudio do projeto. */
    private void loadDevices() {
        deviceCombo.removeAllItems();
        // A null Mixer.Info makes AudioCapture fall back to AudioSystem.getLine, which uses the
        // system default device.
        deviceCombo.addItem(new DeviceItem(null, "Padrão do sistema"));
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, AudioFormatConfig.create());
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            // Only mixers that can open a capture line in the project format (44.1 kHz, 16-bit,
            // stereo, signed little-endian) are listed.
            if (AudioSystem.getMixer(mi).isLineSupported(info)) {
                deviceCombo.addItem(new DeviceItem(mi, mi.getName()));
            }
        }
    }

    private void startTransmitting() {
        lastError = null;
        try {
            String ip = destinationField.getText().trim();
            SendTarget target;
            TransportMode mode;
            // An empty field sends to all peers over multicast; otherwise the text is resolved
            // with getByName, and an unknown host throws into the catch below.
            if (ip.isEmpty()) {
                target = SendTarget.broadcastAll();
                mode = TransportMode.MULTICAST_UDP;
            } else {
                target = SendTarget.singlePeer(InetAddress.getByName(ip));
                mode = TransportMode.UNICAST_UDP;
            }
            DeviceItem item = (DeviceItem) deviceCombo.getSelectedItem();
            // The combo can be empty only if loadDevices never ran, so this guard is defensive.
            Mixer.Info mixer = item == null ? null : item.info;

            // The lambda captures target and mode, so editing the field later does not redirect a
            // running capture; it runs on the capture thread once per captured block.
            capture = new AudioCapture(mixer,
                    connectionManager.getUserName(),
                    message -> MessageDispatcher.send(connectionManager, message, target, mode));
            capture.start();
            transmitToggle.setText("Transmitir (ligado)");
        } catch (Exception ex) {
            // Both a bad address and a LineUnavailableException from start land here, so the
            // toggle must be forced back off. If start failed, capture may still hold the failed
            // instance, but refreshStatus ignores it because isRunning is false.
            transmitToggle.setSelected(false);
            transmitToggle.setText("Transmitir (desligado)");
            lastError = ex.getMessage();
            refreshStatus();
        }
    }

    /** Encerra a transmissão. */
    public void stopTransmitting() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
        // Resetting the toggle matters when this is called from outside the panel; setSelected
        // does not fire the action listener, so there is no recursion.
        transmitToggle.setSelected(false);
        transmitToggle.setText("Transmitir (desligado)");
    }

    /** Indica se o usuário permite a reprodução do áudio recebido. */
    public boolean isReceiveEnabled() {
        return receiveCheck.isSelected();
    }

    /** Informa que um pacote foi recebido. */
    public void reportReceived(String sender) {
        lastSender = sender;
        lastReceiveMillis = System.currentTimeMillis();
    }

    public void setDestinationIp(String ip) {
        // Null is treated as empty, which makes the next start use multicast.
        destinationField.setText(ip == null ? "" : ip);
    }

    private void refreshStatus() {
        StringBuilder sb = new StringBuilder("<html>");
        if (lastError != null) {
            sb.append("Erro: ").append(lastError).append("<br>");
        }
        if (capture != null && capture.isRunning()) {
            sb.append("Enviando: ").append(capture.getSentPackets()).append(" pacotes<br>");
        }
        // lastReceiveMillis starts at 0, so nothing shows until the first report; afterwards the
        // line disappears about 2 s after the last packet (e.g. a report at t=10,000 ms is shown
        // until t=11,999).
        boolean receiving = System.currentTimeMillis() - lastReceiveMillis < 2000;
        if (receiving) {
            sb.append("Recebendo de ").append(lastSender)
                    .append(" (perdidos: ").append(player.getLostPackets()).append(")");
        }
        sb.append("</html>");
        statusLabel.setText(sb.toString());
    }
}
