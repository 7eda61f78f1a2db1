/*
 * Checks the sound stack from decoding to output. SoundDecoder reads a wave asset into SoundBuffer
 * blocks, and a SoundVoice is mixed by SoundSystem.mix with resampling, volume and panning. Also
 * covered are AudioManager's volume curve and full playback through SoundSystem.startup, whose
 * output reaches an AudioTrack watched through Robolectric's shadow. Each test first sets the
 * context for asset access and the clock step.
 */
package mojo.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import mojo.Assets;
import mojo.GameHost;
import mojo.Platform;
import mojo.Sound;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundSystemTest {

    @Before
    public void setUp() {
        Platform.context = RuntimeEnvironment.getApplication();
        // the game clock steps 264 units a tick, as at 30 fps
        GameHost.touchCounter = 264;
    }

    @Test
    public void decoderReadsTheWaveAssetInBlocksAndRewinds() {
        SoundDecoder decoder = new SoundDecoder();
        // open reads the header: this asset is mono at 22050 Hz.
        decoder.open(Assets.openAsset(3073));
        assertEquals(1, decoder.channels);
        assertEquals(22050, decoder.sampleRate);
        SoundBuffer buffer = SoundSystem.createBuffer(4096, 1, 22050);
        // One 4096-frame block holds the whole asset, so the first decode returns its frame count
        // and the second returns 0 at the end. After rewind a 100-frame request is filled in full,
        // and buffer.frames records it.
        assertEquals(decoder.frames, decoder.decode(buffer, 4096));
        assertEquals(0, decoder.decode(buffer, 4096));
        decoder.rewind();
        assertEquals(100, decoder.decode(buffer, 100));
        assertEquals(100, buffer.frames);
    }

    @Test
    public void voiceResamplesPansAndCountsFinishedBuffers() {
        SoundVoice voice = SoundSystem.createVoice(1, 1, 22050);
        SoundBuffer buffer = SoundSystem.createBuffer(2, 1, 22050);
        buffer.samples[0] = 1000;
        buffer.samples[1] = -1000;
        buffer.frames = 2;
        // Volume 0.5 turns 1000 into 500, and panning 1.0 puts everything in the right channel,
        // the second value of each pair.
        voice.setVolume(0.5F);
        voice.setPanning(1.0F);
        voice.queueBuffer(buffer);
        // Five stereo frames, left and right interleaved. The two source frames fill four of them,
        // so the fifth stays 0.
        int[] out = new int[10];
        // A voice that is not playing adds nothing and mix returns false; once playing, it returns
        // true.
        assertFalse(SoundSystem.mix(out, 5));
        voice.play();
        assertTrue(SoundSystem.mix(out, 5));
        // a 22050 Hz frame lasts two output frames; panned right, the left side stays silent
        assertArrayEquals(new int[] {0, 500, 0, 500, 0, -500, 0, -500, 0, 0}, out);
        // update counts the buffer that was played through as processed.
        voice.update();
        assertEquals(1, voice.processedBuffers);
        voice.release();
    }

    @Test
    public void optionsVolumeMapsToDecibels() {
        // 0 mutes and 100 is full volume. The test values fit 0.4 dB per step below 100: 75 gives
        // 10^(-10/20) ≈ 0.3162 and 1 gives 10^(-39.6/20) ≈ 0.0105.
        assertEquals(0.0F, AudioManager.computeUIVolume(0), 0.0F);
        assertEquals(1.0F, AudioManager.computeUIVolume(100), 1e-6F);
        // 75 is -10 dB, 1 is -39.6 dB
        assertEquals(0.3162F, AudioManager.computeUIVolume(75), 1e-4F);
        assertEquals(0.0105F, AudioManager.computeUIVolume(1), 1e-4F);
    }

    @Test
    public void effectsAndMusicPlayToTheTrackAndThePauseMenuFadesEffects() throws Exception {
        int[] sounding = new int[1];
        // Counts nonzero bytes written to any AudioTrack, to show the mixer produced sound.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            for (byte b : data) {
                sounding[0] += b != 0 ? 1 : 0;
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        SoundSystem.startup();
        try {
            // Type 1 yields an EffectPlayer whose buffer is filled asynchronously, so play waits
            // until it is set.
            EffectPlayer effect = (EffectPlayer) SoundSystem.createSound(1, Assets.openAsset(3073));
            waitFor(() -> effect.buffer != null);
            effect.play();
            // the voice goes back to the pool just after the player stops
            waitFor(() -> !effect.isPlaying() && effect.voice == null);
            assertTrue(sounding[0] > 0);

            // Type 0 gives the music player, which reports playing at once and stops by itself at
            // the end.
            Sound music = SoundSystem.createSound(0, Assets.openAsset(3300));
            music.play();
            assertTrue(music.isPlaying());
            waitFor(() -> !music.isPlaying());

            // a looping effect only ends through the pause menu's fade
            effect.setLooping(true);
            effect.play();
            waitFor(() -> effect.voice != null);
            // 100 ms on, the looping effect still plays.
            Thread.sleep(100);
            assertTrue(effect.isPlaying());
            // the activity's pause holds the voices until it resumes
            SoundVoice voice = effect.voice;
            // pause makes the voice inactive while the player keeps it, and resume brings the same
            // voice back.
            SoundSystem.pause();
            waitFor(() -> !voice.isActive());
            SoundSystem.resume();
            waitFor(voice::isActive);
            AudioManager.onPauseMenu();
            waitFor(() -> !effect.isPlaying());
        } finally {
            // Runs even when an assertion fails, so the system is shut down and the static shadow
            // listener is removed for later tests.
            SoundSystem.shutdown();
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 5 s; a condition still false by then fails with timed out.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
