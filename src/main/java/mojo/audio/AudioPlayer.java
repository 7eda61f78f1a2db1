/*
 * Base for players. Game-thread calls record requests in pendingFlags under the player's spin lock
 * and put the player on AudioManager's active list. The engine thread's update then turns those
 * requests into flags, starts the voice through prepareVoice and drives fades with stepVolume.
 * Subclasses supply prepareVoice and onStop.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.AudioMath;
import mojo.GameHost;
import mojo.Sound;
import mojo.SpinLock;
import app.util.AppUtil;

public class AudioPlayer extends Sound
{
    public SoundVoice voice;
    // bits: 1 playing, 2 stream, 4 fading, 8 fading out to stop
    public int flags;
    // requests: 1 play, 2 stream, 4 stop, 8 fade, 0x10 fade out and stop
    public int pendingFlags;
    public float fadeTarget;
    public float fadeStart;
    public int fadeFrames;

    public float currentVolume;
    public float targetVolume;
    public float volumeRate;

    public AssetFile file;
    public final SpinLock lock;

    public AudioPlayer next;
    public AudioPlayer prev;

    /**
     * Used for the list sentinels, which have no usage or file.
     */
    public AudioPlayer()
    {
        super();
        lock = new SpinLock();
    }

    public AudioPlayer(int usage, AssetFile file)
    {
        super();
        this.lock = new SpinLock();

        this.usage = usage;
        this.file = file;
    }

    /**
     * The fade offset currentVolume is added in decibels to the player's own volume, then scaled
     * by its usage's global amplitude; usage must be 0, 1 or 2.
     */
    public final float computeVolume()
    {
        float factor = AudioManager.globalVolume[usage];
        float volume = AudioMath.decibels2amplitude(this.volume + currentVolume);
        return factor * volume;
    }

    // dirty bits: 1 pitch, 2 volume, 4 panning
    public final void applyParams(int dirty)
    {
        // Requires a voice; each dirty bit pushes one parameter to it.
        if(0 != (dirty & 1))
        {
            float pitch = AudioMath.semitones2frequency(this.pitch);
            voice.setFrequency(pitch);
        }
        if(0 != (dirty & 2))
        {
            float volume = computeVolume();
            voice.setVolume(volume);
        }
        if(0 != (dirty & 4))
        {
            voice.setPanning(panning);
        }
    }

    public AudioMath createInstance()
    {
        return null;
    }

    public final void markVolumeDirty()
    {
        dirty |= 2;
    }

    /**
     * Returning false makes update stop the player.
     */
    public boolean prepareVoice()
    {
        return false;
    }

    public void onStop()
    {
    }


    @Override
    public final boolean isPlaying()
    {
        // A play still waiting in pendingFlags counts, so a stop right after play is not dropped.
        return 0 != (flags & 1) || 0 != (pendingFlags & 1);
    }

    //request
    @Override
    public final void play()
    {
        SpinLock l = lock;
        l.lock();
        pendingFlags |= 1;
        l.unlock();

        AudioManager.activatePlayer(this);
    }

    @Override
    public final void playStream()
    {
        SpinLock l = lock;
        l.lock();
        pendingFlags |= 3;
        l.unlock();

        AudioManager.activatePlayer(this);
    }

    @Override
    public final void play(float startVolume, int fadeTime)
    {
        SpinLock l = lock;
        l.lock();
        fadeStart = startVolume;
        fadeTarget = 0;
        fadeFrames = fadeTime;
        // 9 is play plus a fade from startVolume decibels up to an offset of 0.
        pendingFlags |= 9;
        l.unlock();

        AudioManager.activatePlayer(this);
    }

    @Override
    public final void stop()
    {
        if(!isPlaying())
            return;

        SpinLock l = lock;
        l.lock();
        pendingFlags |= 4;
        l.unlock();
    }

    @Override
    public final void stop(float fadeTarget, int fadeFrames)
    {
        if(!isPlaying())
            return;

        SpinLock l = lock;
        l.lock();
        this.fadeTarget = fadeTarget;
        this.fadeFrames = fadeFrames;
        pendingFlags |= 0x10;
        l.unlock();
    }

    @Override
    public final void fadeTo(float targetVolume, int frames)
    {
        int state = flags | pendingFlags;
        if(0 == (state & 1))
            return;

        SpinLock l = lock;
        l.lock();
        fadeTarget = targetVolume;
        fadeFrames = frames;
        pendingFlags |= 8;
        l.unlock();
    }


    public boolean update()
    {
        if(pendingFlags != 0)
        {
            SpinLock l = lock;
            l.lock();
            // Requests and fade settings are copied under the lock, so the rest works on a
            // snapshot while other threads post again.
            int state = pendingFlags;
            float fadeTarget = this.fadeTarget;
            float fadeStart = this.fadeStart;
            int fadeFrames = this.fadeFrames;

            flags |= state & 3;
            pendingFlags = 0;
            l.unlock();

            // Stop is checked first, so a stop posted in the same tick as a play wins.
            if(0 != (state & 4))
            {
                onStop();
                return false;
            }

            if(0 != (state & 1))
            {
                int flags = this.flags;
                this.flags = flags | 1;

                // A play resets any fade; with a fade it starts at fadeStart instead, and clears
                // bit 8 so the branch below does not redo it. play(-30, 60) starts at -30 and
                // rises 0.5 per step.
                volumeRate = targetVolume = currentVolume = 0;
                if(0 != (state & 8))
                {
                    this.flags = flags | 5;
                    state &= ~8;

                    currentVolume = fadeStart;
                    targetVolume = fadeTarget;
                    volumeRate = Math.abs(fadeTarget - fadeStart)/fadeFrames;
                }
                if(!prepareVoice())
                {
                    onStop();
                    return false;
                }
            }

            if(0 != (state & 0x10))
            {
                // Fading to stop replaces an ordinary fade; the rate is measured from an offset of
                // 0, so stop(-50, 100) moves 0.5 per step.
                this.flags = (this.flags & ~4) | 8;
                volumeRate = Math.abs(fadeTarget - 0)/fadeFrames;
                targetVolume = fadeTarget;
            }
            else if(0 != (state & 8))
            {
                // Zero or fewer frames jumps straight to the target.
                if(fadeFrames > 0)
                {
                    flags |= 4;
                    targetVolume = fadeTarget;
                    volumeRate = Math.abs(fadeTarget - currentVolume)/fadeFrames;
                }
                else
                {
                    flags |= 4;
                    volumeRate = 0;
                    targetVolume = currentVolume = fadeTarget;
                }
            }
        }

        // With no fade running, the volume is left alone.
        if(0 == (flags & 0xc))
            return true;

        return stepVolume();
    }

    public final boolean stepVolume()
    {
        // The rate is scaled by GameHost.touchCounter: with rate 0.5 and factor 2, -50 becomes
        // -49. The clamp never overshoots, so the target is hit exactly.
        float factor = GameHost.touchCounter;
        float currentVolume = this.currentVolume;
        float targetVolume = this.targetVolume;
        float volumeRate = this.volumeRate * factor;
        currentVolume += AppUtil.clampFloat(targetVolume - currentVolume, -volumeRate, volumeRate);
        this.currentVolume = currentVolume;
        if(currentVolume == targetVolume)
        {
            int flags = this.flags;
            // A finished fade-out clears the playing and fade bits, stops the player and posts
            // event 2.
            if(0 != (flags & 8))
            {
                this.flags = (flags & ~0xd);
                onStop();

                if(hasAnyListener())
                    GameHost.postEvent(this, 2, null);
                return false;
            }
            this.flags = flags & ~4;
        }

        // The volume is set directly, so a pending volume dirty bit is dropped.
        dirty &= ~2;
        float volume = computeVolume();
        voice.setVolume(volume);
        return true;
    }
}
