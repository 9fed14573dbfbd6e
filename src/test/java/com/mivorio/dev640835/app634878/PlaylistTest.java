/*
 * Builds a five-track playlist in a chosen repeat mode and checks how advance() and previous()
 * move the current index. The cases cover stopping at the ends, replaying a finished track,
 * wrapping both ways, and shuffling. Shuffling must keep the current track, visit every track
 * once, and take effect when only the shuffleMode field is set.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and the service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        // The same five names serve as files, titles and descriptions. The types are three assets,
        // one remote and one live. The name's part before the slash becomes the folder, as the
        // first test checks.
        String[] files = {"a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3"};
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio173274/playlist_634878_640835_173274", "t");
        builder.repeatMode = repeat;
        return builder.expand(files, files, files, new String[] {"asset", "asset", "asset", "remote", "live"}).build();
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        assertEquals("Audio173274", list.folder);
        // At index 0 with repeat off, previous() returns false and the index stays 0.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(4);
        // At the last index, a manual advance returns false and leaves the index at 4.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrack_andMovesOnManually() {
        Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentIndex(2);
        // A completed track in ONE_TRACK mode reports success but stays on 2. A manual advance
        // then moves to 3, and two previous() calls go 3 to 2 to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.previous());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(4);
        // ALL_TRACKS wraps from index 4 to 0 on advance and from 0 back to 4 on previous().
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        Playlist copy = playlist(Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // The index names the item's position, so it stays 3 after shuffling.
        assertEquals(3, list.getCurrentIndex());
        // the copy plays from track 0, the shuffled list from the current track 3
        assertFalse(list.hasSameOrder(copy));
        // The order differs, yet the content still matches the copy.
        assertTrue(list.matches(copy) && list.isSameAs(copy));
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        // Advancing until false with repeat off must give a new index each time; 5 distinct
        // indices means each track played exactly once.
        while (list.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
    }

    @Test
    public void aListPutInShuffleModeByItsFieldPlaysShuffled() {
        // as the screens do with an expanded list: only the field is set
        boolean shuffled = false;
        // Sequential play from index 0 always reaches index 1, so any other index shows a shuffle.
        // Up to 50 fresh lists keep a random order that happens to start with 1 from failing the
        // test alone.
        for (int i = 0; i < 50 && !shuffled; i++) {
            Playlist list = playlist(Playlist.RepeatMode.OFF);
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            list.advance(Playlist.AdvanceReason.MANUAL);
            shuffled = list.getCurrentIndex() != 1;
        }
        assertTrue(shuffled);
    }
}
