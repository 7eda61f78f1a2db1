package mojo;

/**
 * A sound the game holds: music, an effect or an ambient. This base class is the silent player
 * that muted music gets; mojo.audio.AudioPlayer and its subclasses play for real.
 */
public class Sound extends EventTarget
{
    // 0 music, 1 effects, 2 ambients
    public int usage;
    // decibels
    public float volume;
    // semitones
    public float pitch;
    public float panning;
    // bits: 1 pitch, 2 volume, 4 panning
    public int dirty;
    public int priority;
    public boolean looping;


    public final void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public final void setVolume(float volume)
    {
        this.volume = volume;
        dirty |= 2;
    }

    // The silent player never plays, so starting, stopping and fading it leave nothing to do.
    public boolean isPlaying()
    {
        return false;
    }

    public void play()
    {
    }

    public void playStream()
    {
    }

    public void play(float startVolume, int fadeTime)
    {
    }

    public void stop()
    {
    }

    public void stop(float fadeTarget, int fadeFrames)
    {
        // A fade-out ends at once, so a listener waiting for it (the music switch) goes on.
        if(hasAnyListener())
            GameHost.postEvent(this, 2, null);
    }

    public void fadeTo(float targetVolume, int frames)
    {
    }

    public void loadAsync()
    {
    }
}
