package mojo.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;

import mojo.AssetFile;
import mojo.Sound;

/**
 * The facade the game calls. Voices are mixed in software on the "audio_output" thread into one
 * 16-bit stereo AudioTrack; the thread sleeps while no voice has anything to play.
 */
public final class SoundSystem implements Runnable
{
    public static final int OUTPUT_RATE = 44100;
    public static final int EFFECT_VOICES = 32;
    static final int BLOCK_FRAMES = 1024;

    // every voice created and not yet released; also the lock the voices and the mixer share
    static final ArrayList<SoundVoice> voices = new ArrayList<SoundVoice>();
    private static SoundSystem output;

    private final AudioTrack track;
    private volatile boolean running = true;


    private SoundSystem(AudioTrack track)
    {
        this.track = track;
    }


    public static void startup()
    {
        int minSize = AudioTrack.getMinBufferSize(OUTPUT_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                                                  AudioFormat.ENCODING_PCM_16BIT);
        output = new SoundSystem(new AudioTrack(android.media.AudioManager.STREAM_MUSIC, OUTPUT_RATE,
                                                AudioFormat.CHANNEL_OUT_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                Math.max(minSize, BLOCK_FRAMES * 4 * 4),
                                                AudioTrack.MODE_STREAM));
        Thread thread = new Thread(output, "audio_output");
        thread.setDaemon(true);
        thread.setPriority(8);
        thread.start();

        AudioManager.create();
        AudioManager.startup(EFFECT_VOICES);
    }

    public static void shutdown()
    {
        AudioManager.shutdown();
        synchronized(voices)
        {
            output.running = false;
            voices.clear();
            voices.notifyAll();
        }
    }

    public static void pause()
    {
        AudioManager.pause();
    }

    public static void resume()
    {
        AudioManager.resume();
    }

    public static Sound createSound(int usage, AssetFile file)
    {
        return AudioManager.createPlayer(usage, file);
    }

    public static SoundVoice createVoice(int usage, int channels, int sampleRate)
    {
        SoundVoice voice = new SoundVoice();
        synchronized(voices)
        {
            voices.add(voice);
        }
        return voice;
    }

    public static SoundBuffer createBuffer(int frames, int channels, int sampleRate)
    {
        return new SoundBuffer(frames, channels, sampleRate);
    }


    /**
     * Mixes every active voice into out, cleared first. Returns false when none is active.
     */
    static boolean mix(int[] out, int frames)
    {
        Arrays.fill(out, 0);
        boolean active = false;
        for(int i = 0, n = voices.size(); i < n; i++)
        {
            SoundVoice voice = voices.get(i);
            if(voice.isActive())
            {
                voice.mix(out, frames);
                active = true;
            }
        }
        return active;
    }

    @Override
    public void run()
    {
        int[] mixed = new int[BLOCK_FRAMES * 2];
        // 16-bit little-endian, the byte order AudioTrack takes
        byte[] block = new byte[BLOCK_FRAMES * 4];
        while(running)
        {
            synchronized(voices)
            {
                if(!mix(mixed, BLOCK_FRAMES))
                {
                    // What was written still plays out before the track stops.
                    if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        track.stop();
                    try
                    {
                        voices.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    continue;
                }
            }
            for(int i = 0; i < mixed.length; i++)
            {
                int sample = Math.max(-32768, Math.min(32767, mixed[i]));
                block[2 * i] = (byte) sample;
                block[2 * i + 1] = (byte) (sample >> 8);
            }

            if(track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                track.play();
            // The write blocks while the track is full, which paces the mixer.
            track.write(block, 0, block.length);
        }
        track.release();
    }
}
