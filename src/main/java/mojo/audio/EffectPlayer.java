package mojo.audio;

import mojo.AssetFile;
import mojo.GameHost;

/**
 * A short sound decoded whole on the effects loader, played on a voice from the effects pool. A
 * looping effect keeps two copies of its buffer queued.
 */
public final class EffectPlayer extends AudioPlayer
{
    public volatile SoundBuffer buffer;
    // buffers queued on the voice since it started this effect
    public int queuedBuffers;


    public EffectPlayer(int usage, AssetFile file)
    {
        super(usage, file);
    }

    @Override
    public final void loadAsync()
    {
        SoundDecoder decoder = AudioManager.effectDecoder;
        decoder.open(file);
        SoundBuffer buffer = SoundSystem.createBuffer(decoder.frames, decoder.channels, decoder.sampleRate);
        decoder.decode(buffer, decoder.frames);
        decoder.release();
        this.buffer = buffer;
    }

    @Override
    public final void onStop()
    {
        flags = 0;
        if(voice != null)
        {
            voice.stop();
            AudioManager.releaseEffectVoice(voice);
            voice = null;
        }

        AudioManager.removePlayer(this);
    }

    @Override
    public final boolean prepareVoice()
    {
        // not loaded yet
        if(buffer == null)
            return false;

        if(voice == null)
            voice = AudioManager.acquireEffectVoice(this, priority);
        if(voice == null)
            return false;

        // A replay starts the effect over on the voice it already holds.
        voice.stop();
        applyParams(7);
        dirty = 0;
        queuedBuffers = 0;
        queueBuffers();
        voice.play();
        return true;
    }

    @Override
    public final boolean update()
    {
        if(!super.update())
            return false;

        applyParams(dirty);
        dirty = 0;

        if(!looping && voice.processedBuffers == queuedBuffers)
        {
            onStop();
            if(hasAnyListener())
                GameHost.postEvent(this, 1, null);
            return false;
        }
        queueBuffers();
        return true;
    }

    private void queueBuffers()
    {
        int ahead = looping ? 2 : 1;
        for(; queuedBuffers - voice.processedBuffers < ahead; queuedBuffers++)
            voice.queueBuffer(buffer);
    }
}
