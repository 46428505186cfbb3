package cylero.audioStream.control;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import cylero.audioStream.net.AudioStreamMessage;

/**
 * Captura áudio de um dispositivo de entrada (normalmente a saída do
 * Mixxx) e entrega cada bloco via {@link PacketSink}, já encapsulado em
 * {@link AudioStreamMessage}. O callback é responsável pelo despacho de rede.
 */
public final class AudioCapture {

    private static final Logger LOG = Logger.getLogger(AudioCapture.class.getName());

    /** Destino de cada mensagem produzida pela captura. */
    public interface PacketSink {
        void send(AudioStreamMessage message);
    }

    private final Mixer.Info mixerInfo;
    private final String senderName;
    private final PacketSink sink;

    /**
     * running is shared between start/stop and the capture thread; sentPackets is written only by
     * the capture thread.
     */
    private volatile boolean running;
    private TargetDataLine line;
    private volatile long sentPackets;

    public AudioCapture(Mixer.Info mixerInfo, String senderName, PacketSink sink) {
        this.mixerInfo = mixerInfo;
        this.senderName = senderName;
        this.sink = sink;
    }

    /** Inicia a captura em thread própria. No-op se já estiver rodando. */
    public synchronized void start() throws LineUnavailableException {
        if (running) {
            return;
        }
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, AudioFormatConfig.create());
        line = mixerInfo == null
                ? (TargetDataLine) AudioSystem.getLine(info)
                : (TargetDataLine) AudioSystem.getMixer(mixerInfo).getLine(info);
        // 2048 bytes is 512 frames, the same as four 512-byte packets.
        line.open(AudioFormatConfig.create(), 2048);
        line.start();

        sentPackets = 0;
        running = true;
        // The loop keeps its own reference because stop() nulls the field; once the line is
        // closed, read returns short and the loop ends.
        TargetDataLine localLine = line;
        Thread thread = new Thread(() -> captureLoop(localLine), "cylero-audio-capture");
        thread.setDaemon(true);
        thread.start();
    }

    /** Para a captura e encerra o dispositivo. */
    public synchronized void stop() {
        running = false;
        if (line != null) {
            line.stop();
            line.close();
            line = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getSentPackets() {
        return sentPackets;
    }

    /**
     * Captures fixed-size PCM blocks on a daemon thread and hands each one, numbered in sequence,
     * to the sink.
     */
    private void captureLoop(TargetDataLine localLine) {
        int sequence = 0;
        while (running) {
            // A fresh array for each packet means a block already handed to the sink is never
            // overwritten.
            byte[] block = new byte[AudioFormatConfig.PAYLOAD_SIZE];
            int n = localLine.read(block, 0, block.length);
            // Only full PAYLOAD_SIZE blocks are sent; the player drops any other length.
            if (n != block.length) {
                break; // dispositivo fechado ou com defeito
            }
            try {
                sink.send(new AudioStreamMessage(senderName, sequence++, block));
                sentPackets++;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Falha ao enviar pacote de áudio", ex);
            }
        }
        // This also covers a loop that ended on a short read, so isRunning then reports false.
        running = false;
    }
}
