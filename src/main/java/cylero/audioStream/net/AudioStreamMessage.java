package cylero.audioStream.net;

import cylero.models.Messages.Message;

/**
 * One captured PCM block, sent to the other peers with the sender's user name and the block's
 * sequence number.
 */
public class AudioStreamMessage extends Message {

    private final String name;
    private final int sequence;
    private final byte[] audio;

    public AudioStreamMessage(String name, int sequence, byte[] audio) {
        this.name = name;
        this.sequence = sequence;
        this.audio = audio;
    }

    public String getName() {
        return name;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getAudio() {
        return audio;
    }
}
