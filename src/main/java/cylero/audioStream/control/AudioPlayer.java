package cylero.audioStream.control;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Reprodução do áudio recebido com buffer de jitter (prebuffering).
 *
 * <p>Os pacotes são enfileirados pela thread de rede ({@link #push}) e
 * consumidos por uma thread de reprodução que toca blocos à taxa constante
 * de 44,1 kHz. Ao faltar pacote (lacuna na sequência), silêncio é tocado
 * no lugar, mantendo o ritmo de áudio. A fila tem tamanho fixo:
 * em sobrecarga, o bloco antigo é descartado (drop-oldest), evitando
 * acúmulo de latência.</p>
 */
public final class AudioPlayer {

    private static final Logger LOG = Logger.getLogger(AudioPlayer.class.getName());

    /** Capacidade da fila: ~0,37 s de áudio. */
    private static final int QUEUE_CAPACITY = 128;
    /** Pacotes acumulados antes de iniciar a reprodução: ~70 ms. */
    private static final int PREBUFFER_PACKETS = 24;
    /** Lacuna máxima preenchida com silêncio. */
    private static final int MAX_GAP_FILL = 16;
    /** Diferença de sequência que indica quedas grandes/reinício do streaming. */
    private static final int RESYNC_THRESHOLD = 500;
    /** Sem pacotes por esse tempo o streaming é considerado encerrado. */
    private static final long SENDER_TIMEOUT_MS = 3000L;
    /** Tempo máximo aguardando o prebuffer antes de tocar do jeito que der. */
    private static final long PREBUFFER_TIMEOUT_MS = 2000L;

    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    /**
     * These session fields are guarded by this object's monitor, which is shared by push and the
     * playback loop.
     */
    private String activeSender;
    private boolean first = true;
    private int expected;
    private long lastPacketMillis;
    private long lostPackets;

    private Thread playbackThread;

    /** Enfileira um pacote recebido. Chamado pela thread de rede. */
    public synchronized void push(String sender, int seq, byte[] audio) {
        // A payload of the wrong size is dropped without changing the session state.
        if (sender == null || audio == null || audio.length != AudioFormatConfig.PAYLOAD_SIZE) {
            return;
        }
        long now = System.currentTimeMillis();
        // After 3 s without packets, the next sender of any kind starts a fresh session with a new
        // sequence base and an empty queue.
        boolean senderStale = activeSender != null && now - lastPacketMillis > SENDER_TIMEOUT_MS;
        if (activeSender == null || senderStale) {
            // Inicia (ou reinicia após silêncio) a sessão de reprodução.
            activeSender = sender;
            first = true;
            lostPackets = 0;
            queue.clear();
            ensurePlaybackThread();
        }
        if (!sender.equals(activeSender)) {
            // Duas transmissões simultâneas: uma vence por vez, não dá para
            // misturar dois streams aqui.
            return;
        }
        // Only the active sender's packets keep the session alive.
        lastPacketMillis = now;

        if (first) {
            expected = seq;
            first = false;
        }
        int diff = seq - expected;
        // Widening to long before Math.abs avoids the negative result that
        // Math.abs(Integer.MIN_VALUE) gives.
        if (Math.abs((long) diff) > RESYNC_THRESHOLD) {
            // Reinício do remetente ou queda enorme: resincroniza.
            queue.clear();
            expected = seq;
            diff = 0;
        }
        if (diff < 0) {
            return; // pacote antigo/duplicado
        }
        if (diff > 0) {
            // Lacuna: pacotes perdidos (ou fora de ordem no UDP).
            lostPackets += diff;
            int fill = Math.min(diff, MAX_GAP_FILL);
            for (int i = 0; i < fill; i++) {
                enqueue(new byte[AudioFormatConfig.PAYLOAD_SIZE]);
            }
        }
        enqueue(audio);
        // A packet that arrives late after its gap was filled is then older than expected and is
        // discarded.
        expected = seq + 1;
    }

    /** Total de pacotes detectados como perdidos na sessão atual. */
    public synchronized long getLostPackets() {
        return lostPackets;
    }

    /** Encerra a thread de reprodução. */
    public synchronized void shutdown() {
        activeSender = null;
        if (playbackThread != null) {
            playbackThread.interrupt();
            playbackThread = null;
        }
        queue.clear();
    }

    private void enqueue(byte[] data) {
        // The playback thread polls concurrently, so this retries until the offer succeeds.
        while (!queue.offer(data)) {
            queue.poll(); // fila cheia: descarta o mais antigo
        }
    }

    private void ensurePlaybackThread() {
        if (playbackThread != null) {
            return;
        }
        Thread t = new Thread(this::playbackLoop, "cylero-audio-playback");
        t.setDaemon(true);
        playbackThread = t;
        t.start();
    }

    private void playbackLoop() {
        try (SourceDataLine out = AudioSystem.getSourceDataLine(AudioFormatConfig.create())) {
            // 4096 bytes is 1024 frames, the same as 8 packets or about 23 ms.
            out.open(AudioFormatConfig.create(), 4096);
            out.start();

            // Prebuffer: espera acumular um pouco antes do primeiro bloco,
            // para absorver a variação de chegada do UDP.
            long waitStart = System.currentTimeMillis();
            while (queue.size() < PREBUFFER_PACKETS
                    && System.currentTimeMillis() - waitStart < PREBUFFER_TIMEOUT_MS) {
                Thread.sleep(5);
            }

            byte[] silence = new byte[AudioFormatConfig.PAYLOAD_SIZE];
            while (true) {
                // An empty queue plays silence, so writes keep the line fed at a steady rate.
                byte[] block = queue.poll(20, TimeUnit.MILLISECONDS);
                if (block == null) {
                    block = silence;
                }
                out.write(block, 0, block.length);

                synchronized (this) {
                    // Sessions end here on timeout; the next push then starts a new thread.
                    if (System.currentTimeMillis() - lastPacketMillis > SENDER_TIMEOUT_MS) {
                        // Streaming encerrado: desmonta a sessão e a thread.
                        activeSender = null;
                        playbackThread = null;
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted by shutdown; try-with-resources closes the line.
            Thread.currentThread().interrupt();
        } catch (LineUnavailableException | IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Saída de áudio indisponível", e);
            // Clearing the session lets a later push try to open the output line again.
            synchronized (this) {
                activeSender = null;
                playbackThread = null;
            }
        }
    }
}
