package mojo.audio;

/**
 * 16-bit samples, interleaved by channel. frames is how many of them a decode filled.
 */
public final class SoundBuffer
{
    public final short[] samples;
    public final int channels;
    public final int sampleRate;
    public int frames;


    SoundBuffer(int frames, int channels, int sampleRate)
    {
        this.samples = new short[frames * channels];
        this.channels = channels;
        this.sampleRate = sampleRate;
        AudioManager.memoryUsage += frames * channels * 2;
    }

    public void release()
    {
        AudioManager.memoryUsage -= samples.length * 2;
    }
}
