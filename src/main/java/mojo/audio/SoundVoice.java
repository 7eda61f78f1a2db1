package mojo.audio;

import java.util.ArrayDeque;

/**
 * One source in the software mixer. It plays its queued buffers in order and counts the ones it
 * has finished. The engine thread commands it, the output thread mixes it; play, stop, resume,
 * release and queueBuffer take SoundSystem.voices.
 */
public final class SoundVoice
{
    public int priority;
    public int startTime;
    public int index;
    // buffers finished as of the last update()
    public int processedBuffers;

    private final ArrayDeque<SoundBuffer> queue = new ArrayDeque<SoundBuffer>();
    private volatile int finishedBuffers;
    // frames into the head buffer, fractional when resampling
    private double position;
    private boolean playing;
    private boolean paused;
    private float frequency = 1.0F;
    private float volume = 1.0F;
    private float panning;


    public void update()
    {
        processedBuffers = finishedBuffers;
    }

    public void play()
    {
        synchronized(SoundSystem.voices)
        {
            playing = true;
            SoundSystem.voices.notifyAll();
        }
    }

    public void stop()
    {
        synchronized(SoundSystem.voices)
        {
            playing = false;
            queue.clear();
            position = 0;
            finishedBuffers = processedBuffers = 0;
        }
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        synchronized(SoundSystem.voices)
        {
            paused = false;
            SoundSystem.voices.notifyAll();
        }
    }

    public void release()
    {
        stop();
        synchronized(SoundSystem.voices)
        {
            SoundSystem.voices.remove(this);
        }
    }

    public void queueBuffer(SoundBuffer buffer)
    {
        synchronized(SoundSystem.voices)
        {
            queue.addLast(buffer);
            SoundSystem.voices.notifyAll();
        }
    }

    // 1 plays at the buffer's own rate, 2 an octave up.
    public void setFrequency(float frequency)
    {
        this.frequency = frequency;
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
    }

    // -1 left only, 0 both sides at full volume, 1 right only
    public void setPanning(float panning)
    {
        this.panning = panning;
    }

    final boolean isActive()
    {
        return playing && !paused && !queue.isEmpty();
    }

    /**
     * Adds frames of this voice to out (interleaved stereo at SoundSystem.OUTPUT_RATE). Each
     * source frame is picked by nearest position; a mono buffer feeds both sides.
     */
    final void mix(int[] out, int frames)
    {
        float left = volume * Math.min(1.0F, 1.0F - panning);
        float right = volume * Math.min(1.0F, 1.0F + panning);
        for(int i = 0; i < frames && !queue.isEmpty(); i++)
        {
            SoundBuffer buffer = queue.peekFirst();
            int channels = buffer.channels;
            int p = (int) position * channels;
            if(p < buffer.frames * channels)
            {
                short[] samples = buffer.samples;
                out[2 * i] += (int) (samples[p] * left);
                out[2 * i + 1] += (int) (samples[p + channels - 1] * right);
            }
            // E.g. a 22050 Hz buffer at frequency 1 advances half a frame per output frame.
            position += (double) frequency * buffer.sampleRate / SoundSystem.OUTPUT_RATE;
            if(position >= buffer.frames)
            {
                position -= buffer.frames;
                queue.pollFirst();
                finishedBuffers++;
            }
        }
    }
}
