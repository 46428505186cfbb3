package cylero.audioStream.control;

import javax.sound.sampled.AudioFormat;

/**
 * Single audio format shared by the device filter, capture and playback, so both ends agree on
 * packet size.
 */
public final class AudioFormatConfig {

    /** Taxa de amostragem em Hz. */
    public static final float SAMPLE_RATE = 44100f;

    public static final int SAMPLE_SIZE_BITS = 16;
    public static final int CHANNELS = 2;
    /** Bytes por quadro: 16 bits x 2 canais. */
    public static final int FRAME_SIZE = 4;

    /** Quadros por pacote: 128 quadros ~= 2,9 ms por pacote. */
    public static final int FRAMES_PER_PACKET = 128;

    /** Tamanho exato do payload em bytes. */
    public static final int PAYLOAD_SIZE = FRAMES_PER_PACKET * FRAME_SIZE;

    private AudioFormatConfig() {
    }

    public static AudioFormat create() {
        // Signed, little-endian PCM.
        return new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, CHANNELS, true, false);
    }
}
