package mojo.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import mojo.AssetFile;
import mojo.BitStreamReader;
import mojo.Platform;

/**
 * Reads the sound assets: RIFF WAVE files of 16-bit little-endian PCM.
 */
public final class SoundDecoder
{
    // chunk ids "fmt " and "data" read as little-endian ints
    private static final int CHUNK_FMT = 0x20746d66;
    private static final int CHUNK_DATA = 0x61746164;

    public int channels;
    public int sampleRate;
    public int frames;
    private ShortBuffer samples;


    public void open(AssetFile file)
    {
        BitStreamReader reader = Platform.openReader(file);
        ByteBuffer bytes = ByteBuffer.wrap(reader.data).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks follow the 12-byte RIFF header: id, size, then size bytes padded to even.
        int p = reader.position + 12;
        while(bytes.getInt(p) != CHUNK_DATA)
        {
            int size = bytes.getInt(p + 4);
            if(bytes.getInt(p) == CHUNK_FMT)
            {
                channels = bytes.getShort(p + 10);
                sampleRate = bytes.getInt(p + 12);
            }
            p += 8 + size + (size & 1);
        }
        int size = bytes.getInt(p + 4);
        frames = size / (2 * channels);
        ByteBuffer data = ByteBuffer.wrap(reader.data, p + 8, size).slice();
        samples = data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    }

    // Fills buffer with up to frames frames and returns how many, 0 at the end of the stream.
    public int decode(SoundBuffer buffer, int frames)
    {
        int count = Math.min(frames, samples.remaining() / channels);
        samples.get(buffer.samples, 0, count * channels);
        buffer.frames = count;
        return count;
    }

    public void rewind()
    {
        samples.rewind();
    }

    public void release()
    {
        samples = null;
    }
}
