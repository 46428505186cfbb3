package cylero.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.models.Messages.Message;
import cylero.models.Plugin;

/**
 * Stand-in for the host program's connection manager: one UDP socket bound to this instance's
 * address and the port shared by all peers, carrying Java-serialized messages, one per datagram.
 */
public class ConnectionManager {

    private static final Logger LOG = Logger.getLogger(ConnectionManager.class.getName());

    private final String userName;
    private final int port;
    private final List<InetAddress> peers;
    private final DatagramSocket socket;

    public ConnectionManager(String userName, InetAddress address, int port, List<InetAddress> peers)
            throws SocketException {
        this.userName = userName;
        this.port = port;
        this.peers = peers;
        this.socket = new DatagramSocket(port, address);
    }

    public String getUserName() {
        return userName;
    }

    /** Every peer's address; the stand-in's "everyone". */
    public List<InetAddress> getPeers() {
        return peers;
    }

    public void send(Message message, InetAddress to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), to, port));
    }

    /**
     * Starts a daemon thread that hands each received message to every plug-in whose
     * getMessages() lists its class.
     */
    public void startReceiving(List<Plugin> plugins) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    Message message;
                    try (ObjectInputStream in = new ObjectInputStream(
                            new ByteArrayInputStream(packet.getData(), 0, packet.getLength()))) {
                        message = (Message) in.readObject();
                    }
                    for (Plugin plugin : plugins) {
                        if (plugin.getMessages().contains(message.getClass())) {
                            plugin.receiveMessage(message);
                        }
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Mensagem recebida descartada", ex);
                }
            }
        }, "cylero-receive");
        thread.setDaemon(true);
        thread.start();
    }
}
