/*
 * Checks two things about MusicPlayer playlists. First, tracks come in order, or never the same
 * track twice in a row. Second, the static switchTo holds a new playlist's track until the old
 * sound reports its end, and remembers a choice made while the music is off. All of this runs on
 * MusicPlayer's static state, which setUp clears before each test: what is playing, the current
 * and pending players, and the shared tracks array.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.Datum;
import mojo.Platform;
import mojo.Sound;
import mojo.audio.AudioManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Before
    public void setUp() {
        Platform.context = RuntimeEnvironment.getApplication();
        AudioManager.create();
        // The player state is static and outlives each test. Putting trackCursor back to 0 makes
        // playlist write from the start of the shared tracks array again.
        MusicPlayer.currentAssetId = -1;
        MusicPlayer.playing = null;
        MusicPlayer.current = null;
        MusicPlayer.trackCursor = 0;
    }

    /**
     * trackRange packs the track count into the top byte and the first track's index into the low
     * bits. For example, the first call after setUp with three ids gives 3 << 24 | 0 and leaves
     * trackCursor at 3, so the next playlist's tracks follow on from there.
     */
    private static MusicPlayer playlist(int mode, int... assetIds) {
        MusicPlayer player = new MusicPlayer();
        player.selectionMode = (byte) mode;
        player.lastIndex = -1;
        player.trackRange = assetIds.length << 24 | MusicPlayer.trackCursor;
        for (int assetId : assetIds) {
            SoundEntry track = new SoundEntry();
            track.assetId = (short) assetId;
            MusicPlayer.tracks[MusicPlayer.trackCursor++] = track;
        }
        return player;
    }

    @Test
    public void picksInOrderOrWithoutRepeating() {
        MusicPlayer inOrder = playlist(2, 1, 2, 3);
        for (int i = 0; i < 4; i++) {
            // In mode 2 the picks run 1, 2, 3 and then wrap to 1 on the fourth call.
            assertEquals(1 + i % 3, inOrder.pickTrack().assetId);
        }
        MusicPlayer noRepeat = playlist(0, 4, 5);
        int last = noRepeat.pickTrack().assetId;
        // With only two tracks, never repeating forces strict alternation between 4 and 5, which
        // each of the 20 picks checks.
        for (int i = 0; i < 20; i++) {
            int next = noRepeat.pickTrack().assetId;
            assertNotEquals(last, next);
            last = next;
        }
    }

    @Test
    public void switchingPlaylistsFadesOutThenPlaysTheNewOne() {
        // switchTo takes an index into Datum.table, so the table must reach entries 745 and 746.
        Datum.table = new Datum[747];
        Datum.table[745] = playlist(0, 3300);
        Datum.table[746] = playlist(0, 3301);
        // A nonzero musicEnabled lets switchTo start playing straight away.
        MusicPlayer.musicEnabled = 100;

        MusicPlayer.switchTo(746);
        Sound menuMusic = MusicPlayer.playing;
        assertEquals(3301, MusicPlayer.currentAssetId);
        assertTrue(menuMusic.isPlaying());

        MusicPlayer.switchTo(745);
        // the menu music fades out first; the game track waits for its end event
        assertSame(menuMusic, MusicPlayer.playing);
        assertEquals(3300, MusicPlayer.pending.assetId);
        // Event code 2 on the old sound is what starts the pending track. After it, pending is
        // cleared and the new track loops.
        MusicPlayer.current.handleEvent(2, menuMusic, null);
        assertEquals(3300, MusicPlayer.currentAssetId);
        assertNull(MusicPlayer.pending);
        assertTrue(MusicPlayer.playing.isPlaying());
        assertTrue(MusicPlayer.playing.looping);

        // chosen while the music is off, the menu's playlist is the one that plays when it is on
        MusicPlayer.setMusicEnabled(0);
        MusicPlayer.switchTo(746);
        // Turning the music back on plays 746, the last playlist chosen, not the 745 that was
        // playing when it went off.
        MusicPlayer.setMusicEnabled(100);
        assertEquals(3301, MusicPlayer.currentAssetId);
        assertTrue(MusicPlayer.playing.isPlaying());
    }
}
