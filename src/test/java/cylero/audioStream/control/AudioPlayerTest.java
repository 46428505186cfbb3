/*
 * Checks how the player counts lost packets from gaps in one sender's sequence numbers, and which
 * frames it drops without counting: old ones, short ones and those of a second sender, while a
 * jump over 500 resynchronises.
 */
package cylero.audioStream.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AudioPlayerTest {

    /**
     * Each player is kept so that it can be shut down after the test.
     */
    private final List<AudioPlayer> players = new ArrayList<>();

    @AfterEach
    void shutdown() {
        players.forEach(AudioPlayer::shutdown);
    }

    /** Pushes "sender:sequence[:payload size]" frames to a new player; returns its lost count. */
    private long lostAfter(String... frames) {
        AudioPlayer player = new AudioPlayer();
        players.add(player);
        for (String frame : frames) {
            // Appending ":512" gives a default size: "ana:3" splits into ana, 3, 512, while
            // "ana:1:100" splits into ana, 1, 100, 512, and only part[2], here 100, is read.
            String[] part = (frame + ":512").split(":");
            player.push(part[0], Integer.parseInt(part[1]), new byte[Integer.parseInt(part[2])]);
        }
        return player.getLostPackets();
    }

    @Test
    void countsGapsAndDropsWhatDoesNotFit() {
        // Going from 0 to 3 skips 1 and 2, so two are lost.
        assertEquals(2, lostAfter("ana:0", "ana:3"));
        assertEquals(0, lostAfter("ana:5", "ana:3", "ana:6"), "an old packet is dropped");
        // The jump from 0 to 1000 is counted as nothing; only 1001, skipped between 1000 and 1002,
        // counts.
        assertEquals(1, lostAfter("ana:0", "ana:1000", "ana:1002"), "a jump over 500 resynchronises");
        // Frame 1 is dropped for its 100-byte payload, so going from 0 to 2 counts it as one lost.
        assertEquals(1, lostAfter("ana:0", "ana:1:100", "ana:2"), "a short payload is dropped");
        assertEquals(0, lostAfter("ana:0", "bia:5", "ana:1"), "a second sender is ignored");
    }
}
