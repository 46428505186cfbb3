/*
 * Checks that a started capture hands its sink numbered blocks, each of exactly
 * AudioFormatConfig.PAYLOAD_SIZE bytes with sequences 0, 1, 2 and so on, and that none arrive once
 * it is stopped.
 */
package cylero.audioStream.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import cylero.audioStream.net.AudioStreamMessage;

class AudioCaptureTest {

    @Test
    void sendsFullNumberedBlocksUntilStopped() throws Exception {
        // The test thread polls this list while the capture adds to it asynchronously, so the list
        // must take concurrent adds and reads.
        List<AudioStreamMessage> sent = new CopyOnWriteArrayList<>();
        AudioCapture capture = new AudioCapture(null, "ana", sent::add);
        capture.start();
        // Polls every 20 ms for at most 250 rounds, about 5 seconds, and stops early once three
        // blocks have arrived.
        for (int i = 0; i < 250 && sent.size() < 3; i++) {
            Thread.sleep(20);
        }
        capture.stop();
        assertFalse(capture.isRunning());
        // Lets any block already in flight land before counting, so the gap-free check covers all
        // of them.
        Thread.sleep(100);
        int count = sent.size();
        assertTrue(count >= 3);
        for (int i = 0; i < count; i++) {
            assertEquals(i, sent.get(i).getSequence());
            assertEquals(AudioFormatConfig.PAYLOAD_SIZE, sent.get(i).getAudio().length);
        }
        // A second pause with an unchanged count shows that nothing is sent after stop().
        Thread.sleep(100);
        assertEquals(count, sent.size());
    }
}
