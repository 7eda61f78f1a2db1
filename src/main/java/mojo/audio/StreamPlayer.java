/*
 * Streams a decoded file through four rotating buffers of size 4096. writePos counts buffers
 * decoded, playPos counts buffers queued on the voice and voice.processedBuffers counts those
 * finished; a position maps to slot pos % 4. The engine thread's update queues new buffers and
 * asks streamsLoader to refill free ones. The loader's loadAsync decodes under bufferLock, the
 * lock onStop holds while freeing everything.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.EventLock;
import mojo.GameHost;

public final class StreamPlayer extends AudioPlayer
{
    public final SoundBuffer buffers[];
    public final EventLock bufferLock;
    public SoundDecoder decoder;
    public int playPos;
    public int writePos;
    public int endFrame;


    public StreamPlayer(int usage, AssetFile file)
    {
        super(usage, file);
        buffers = new SoundBuffer[4];
        bufferLock = new EventLock();
    }

    @Override
    public final void onStop()
    {
        // Holding bufferLock keeps loadAsync from decoding into buffers being released.
        bufferLock.lock();

        flags = 0;
        if(voice != null)
        {
            voice.stop();
            AudioManager.releaseStreamVoice(voice);

            voice = null;
        }

        AudioManager.removePlayer(this);

        for(int i = 0; i < 4; i++)
        {
            SoundBuffer buffer = buffers[i];
            if(buffer != null)
                buffer.release();
            buffers[i] = null;
        }
        if(decoder != null)
            decoder.release();
        decoder = null;

        bufferLock.unlock();
    }

    @Override
    public final boolean prepareVoice()
    {
        // A player that already has a voice keeps it.
        if(voice != null)
            return true;

        decoder = new SoundDecoder();
        decoder.open(file);

        int channels = decoder.channels;
        int sampleRate = decoder.sampleRate;
        voice = AudioManager.acquireStreamVoice(usage, channels, priority);
        if(voice == null)
        {
            decoder.release();
            decoder = null;
            return false;
        }
        for (int i = 0; i < 4; i++)
        {
            SoundBuffer buffer = SoundSystem.createBuffer(4096, channels, sampleRate);
            buffers[i] = buffer;
        }

        playPos = 0;
        writePos = 0;
        // Integer.MAX_VALUE marks a stream whose end is not yet known.
        endFrame = Integer.MAX_VALUE;
        dirty = 0;

        float volume = computeVolume();
        voice.setVolume(volume);

        // The first buffers are decoded on this thread and queued before the voice starts.
        loadAsync();
        update();

        voice.play();
        return true;
    }

    @Override
    public final boolean update()
    {
        if(!super.update())
            return false;

        int dirty = this.dirty;
        if(dirty != 0)
        {
            this.dirty = 0;
            applyParams(dirty);
        }


        int playPos = this.playPos;
        int writePos = this.writePos;
        int soundCursor = voice.processedBuffers;


        int c = writePos; for(int i = playPos; i < c; i++)
        {
            SoundBuffer buffer = buffers[i % 4];
            voice.queueBuffer(buffer);
        }
        playPos = writePos;
        this.playPos = playPos;

        // all buffers still queued, nothing to refill
        if(playPos - soundCursor == 4)
            return true;

        // Once the end is known, the player stops and posts event 1 when the voice has finished
        // every buffer up to endFrame; until then, each tick with a free slot queues another
        // refill.
        if(endFrame < Integer.MAX_VALUE)
        {
            if(soundCursor == endFrame)
            {
                onStop();
                if(hasAnyListener())
                    GameHost.postEvent(this, 1, null);
                return false;
            }
        }
        else
        {
            AudioManager.streamsLoader.enqueue(this);
        }

        return true;
    }

    @Override
    public final void loadAsync()
    {
        bufferLock.lock();
        if(voice == null || endFrame < Integer.MAX_VALUE)
        {
            bufferLock.unlock();
            return;
        }

        // Counts free slots: with writePos 6 and 4 processed, 2 can be filled.
        int queuedBuffers = 4 - (writePos - voice.processedBuffers);
        for (int i = 0; i < queuedBuffers; i++)
        {
            SoundBuffer buffer = buffers[writePos % 4];
            if (decoder.decode(buffer, 4096) <= 0)
            {
                // A non-looping stream records the first unfilled position as its end; a looping
                // one rewinds and refills the same buffer.
                if(!looping)
                {
                    endFrame = writePos;
                    break;
                }

                decoder.rewind(); //seek begin
                decoder.decode(buffer, 4096);
            }

            writePos++;
        }
        bufferLock.unlock();
    }



}
