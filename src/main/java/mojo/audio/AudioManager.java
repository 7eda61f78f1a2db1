/*
 * Holds the static audio state: effect players load on one background StreamLoader and borrow mono
 * voices from a pool of at most 64, tracked by a bit mask, while other usages become StreamPlayers
 * whose voices are made per play and refilled by a second loader. Active players form a doubly
 * linked list between the HEAD and TAIL sentinels, edited under a spin lock. create() and then
 * startup() must run before players are made. The engine thread then calls loopUpdate at a fixed
 * rate to refresh voices, apply requests and update each player.
 */
package mojo.audio;

import mojo.AssetFile;
import mojo.AudioMath;
import mojo.EventListener;
import mojo.GameHost;
import mojo.Sound;
import mojo.SpinLock;

public class AudioManager
{
    public static int  memoryUsage;


    public static final int EFFECTS_VOICES_MAX = 64;
    public static final int EFFECTS_SAMPLE_RATE = 22050;
    public static final int EFFECTS_SAMPLE_FORMAT = 1;
    public static final int STREAMS_SAMPLE_RATE = 44100;
    public static final int STREAMS_SAMPLE_FORMAT = 3;

    public static final int EVENT_PRELOAD_COMPLETE = 1;
    protected static final int REQUEST_PAUSE_MENU = 1;


    /**
     * Engine-tick clock, set from GameHost.inputCounter in loopUpdate; acquireEffectVoice stamps
     * voices with it and ages them by it.
     */
    private static int updateTime;
    private static int pendingRequests;

    // indexed by usage: 0 music, 1 effects, 2 ambients
    static final float[] globalVolume = new float[3];
    public static boolean muteMusic;


    static StreamLoader streamsLoader;
    static SoundDecoder effectDecoder;
    private static StreamLoader effectsLoader;
    private static final SoundVoice[] effectVoices = new SoundVoice[EFFECTS_VOICES_MAX];
    private static final EffectPlayer[] effectPlayers = new EffectPlayer[EFFECTS_VOICES_MAX];
    private static int effectVoicesLimit;
    /**
     * Bit i is set while effectVoices[i] is taken, with effectPlayers[i] as its owner; being a
     * long, it caps the pool at 64.
     */
    private static long effectVoicesPlaying;


    private static final EngineThread engineLoop;
    private static final AudioManager engineInstance;


    static
    {
        engineInstance = new AudioManager();

        EngineThread engine = new EngineThread();
        engine.fps = 30;
        engineLoop = engine;

        HEAD = new AudioPlayer();
        TAIL = new AudioPlayer();
    }


    /**
     * Effect players are queued straight onto effectsLoader, so startup() must have run; muted
     * music gets a bare Sound, and other usages get a StreamPlayer.
     */
    public static Sound createPlayer(int usage, AssetFile file)
    {
        // usage 0: music, 1: effects
        if (muteMusic && usage == 0)
            return new Sound();

        if (usage == 1)
        {
            EffectPlayer player = new EffectPlayer(usage, file);
            effectsLoader.enqueue(player);
            return player;
        }
        else
        {
            return new StreamPlayer(usage, file);
        }
    }

    public static SoundVoice acquireEffectVoice(EffectPlayer player, int priority)
    {
        int time = updateTime;
        int numVoices = effectVoicesLimit;

        // Lowest clear bit; with all 64 bits set, ~mask is zero and this gives 64, which fails the
        // limit check like any index past it.
        int index0 = Long.numberOfTrailingZeros(~effectVoicesPlaying);
        if (index0 < numVoices)
        {
            SoundVoice voice = effectVoices[index0];
            effectVoicesPlaying |= 1L << index0;
            voice.priority = priority;
            voice.startTime = time;
            effectPlayers[index0] = player;
            return voice;
        }

        // all voices busy: steal the one with the lowest priority, then the oldest
        int bestScore = -1;
        int index1 = -1;
        SoundVoice result = null;
        for (int i = 0; i < numVoices; i++)
        {
            SoundVoice voice = effectVoices[i];

            int deltaTime = time - voice.startTime;
            // A smaller priority value fills the high bits, and age breaks ties: priority 3 aged
            // 160 scores 1<<28 | 10, while priority 2 aged 16 scores 2<<28 | 1 and is stolen
            // first.
            int score = (4 - voice.priority) << 28 | deltaTime >> 4;
            // Voices started this tick have deltaTime 0 and are never stolen; if no voice
            // qualifies, the request gets null.
            if (score > bestScore && deltaTime > 0)
            {
                result = voice;
                bestScore = score;
                index1 = i;
            }
        }
        if (bestScore == -1)
            return null;


        // The old owner is told to stop before the voice passes to the new player.
        effectPlayers[index1].onStop();

        effectVoicesPlaying |= 1L << index1;
        result.priority = priority;
        result.startTime = time;
        effectPlayers[index1] = player;
        return result;
    }

    /**
     * Creates a fresh voice at the stream rate on each call; releaseStreamVoice frees it.
     */
    public static SoundVoice acquireStreamVoice(int usage, int channels, int priority)
    {
        return SoundSystem.createVoice(usage, channels, STREAMS_SAMPLE_RATE);
    }


    public static void onPauseMenu()
    {
        pendingRequests |= REQUEST_PAUSE_MENU;
    }


    /**
     * Must run before any player is activated, since list walks and inserts rely on the sentinels
     * pointing at each other.
     */
    public static void create()
    {
        HEAD.next = TAIL;
        TAIL.prev = HEAD;

        for (int i = 0; i < globalVolume.length; i++)
            globalVolume[i] = 1.0F;
    }

    public static void startup(int numVoices)
    {
        streamsLoader = new StreamLoader();
        streamsLoader.setName("audio_streams");
        streamsLoader.setDaemon(true);
        streamsLoader.setPriority(6);
        streamsLoader.start();

        effectDecoder = new SoundDecoder();

        // Clamped because each voice needs one bit of effectVoicesPlaying.
        effectVoicesLimit = Math.min(numVoices, EFFECTS_VOICES_MAX);
        for (int i = 0; i < effectVoicesLimit; i++)
        {
            SoundVoice voice = SoundSystem.createVoice(1,
                                                       1,
                                                       EFFECTS_SAMPLE_RATE);
            voice.index = i;
            effectVoices[i] = voice;
        }

        effectsLoader = new StreamLoader();
        effectsLoader.setName("audio_effects");
        effectsLoader.setDaemon(true);
        effectsLoader.setPriority(4);
        effectsLoader.start();

        //loop
        boolean reducePower = GameHost.apiLevel < 300;
        engineLoop.fps = reducePower ? 30 : 60;
        engineLoop.requestStart("audio_engine", 7, false);
    }

    public static void shutdown()
    {
        // Loaders still running or paused are asked to stop; requestState blocks until each one
        // reports state 4.
        engineLoop.requestDestroy();

        // loader states: 1 running, 2 paused, 4 stopped
        if (streamsLoader.state == 2 || streamsLoader.state == 1)
            streamsLoader.requestState(4);
        if (effectsLoader.state == 2 || effectsLoader.state == 1)
            effectsLoader.requestState(4);
    }

    public static void pause()
    {
        // Blocks until each running loader has parked itself.
        engineLoop.requestPause();

        if (streamsLoader.state == 1)
            streamsLoader.requestState(2);
        if (effectsLoader.state == 1)
            effectsLoader.requestState(2);
    }

    public static void resume()
    {
        if(muteMusic)
        {
            for(AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; player = next)
            {
                next = player.next;
                if(player.usage == 0)
                    player.stop();
            }
        }

        // state 3: finish the queue and report completion
        if (streamsLoader.state == 2)
            streamsLoader.requestState(streamsLoader.listener == null ? 1 : 3);
        // With a listener waiting, a loader resumes into state 3: it drains its queue without
        // sleeping, fires the listener and ends.
        if (effectsLoader.state == 2)
            effectsLoader.requestState(effectsLoader.listener == null ? 1 : 3);

        engineLoop.requestResume();
    }


    /**
     * The listener is stored only while the loader runs, under its monitor so that the sleeping
     * run loop wakes; it fires once the queue is empty. Without a loader it fires at once.
     */
    public static void onPreloadComplete(EventListener listener)
    {
        StreamLoader loader = effectsLoader;
        if (loader != null)
        {
            if (loader.state == 1)
            {
                loader.monitor.lock();
                loader.listener = listener;
                loader.monitor.signalAll();
                loader.monitor.unlock();
            }
        }
        else
        {
            onLoaderCompleted(listener);
        }
    }

    public static void onLoaderCompleted(EventListener listener)
    {
        if (listener != null)
            listener.handleEvent(EVENT_PRELOAD_COMPLETE, engineInstance, Boolean.TRUE);
    }


    /**
     * Maps a 0..100 slider to amplitude: 0 mutes outright, and otherwise the level runs linearly
     * from -40 dB up to 0 dB at 100, so 50 gives -20 dB and 1 gives -39.6 dB.
     */
    public static float computeUIVolume(int volume)
    {
        if (volume == 0)
            return 0;

        float volumeNormalized = 1.0F - volume / 100F;
        return AudioMath.decibels2amplitude(UI_VOLUME_MIN * volumeNormalized);
    }

    public static void setMusicVolume(int volume)
    {
        // Only the factor is stored here; music players are marked dirty so their next update
        // picks it up.
        float amplitude = computeUIVolume(volume);
        globalVolume[0] = amplitude;

        for (AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; player = next)
        {
            next = player.next;
            if ((1 << player.usage & 1) != 0)
                player.markVolumeDirty();
        }
    }

    public static void setEffectVolume(int volume)
    {
        float amplitude = computeUIVolume(volume);
        globalVolume[1] = amplitude;
        globalVolume[2] = amplitude;

        for (AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; player = next)
        {
            next = player.next;
            // Mask 6 selects usages 1 and 2.
            if ((1 << player.usage & 6) != 0)
                player.markVolumeDirty();
        }
    }


    public static void releaseStreamVoice(SoundVoice voice)
    {
        voice.release();
    }

    /**
     * Frees the pool slot only; the voice itself is not stopped here.
     */
    public static void releaseEffectVoice(SoundVoice voice)
    {
        int index0 = voice.index;
        effectVoicesPlaying &= ~(1L << index0);
        effectPlayers[index0] = null;
    }


    /**
     * The player must be linked. Nulling its links afterwards lets activatePlayer relink it, and
     * tells loopUpdate that it left the list during its own update.
     */
    public static void removePlayer(AudioPlayer player)
    {
        spinlock.lock();
        AudioPlayer prev = player.prev;
        prev.next = player.next;
        prev.next.prev = prev;
        spinlock.unlock();

        player.prev = null;
        player.next = null;
    }

    private static final AudioPlayer HEAD, TAIL;
    private static final SpinLock spinlock = new SpinLock();

    /**
     * A linked player is skipped, so repeated play requests never insert it twice; otherwise it
     * goes just before TAIL, whatever the local names suggest.
     */
    public static void activatePlayer(AudioPlayer player)
    {
        if(player.next != null)
            return;

        spinlock.lock();
        AudioPlayer tail = TAIL.prev;
        AudioPlayer head = tail.next;
        player.next = head;
        player.prev = tail;
        head.prev = player;
        tail.next = player;
        spinlock.unlock();
    }

    public static void updateVoices()
    {
        for(AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; player = next)
        {
            next = player.next;

            SoundVoice voice = player.voice;
            if(voice != null)
                voice.update();
        }
    }


    public static void loopPause()
    {
        for(AudioPlayer player = HEAD.next, tail = TAIL; player != tail; player = player.next)
        {
            SoundVoice voice = player.voice;
            if(voice != null)
                voice.pause();
        }
    }

    public static void loopResume()
    {
        for(AudioPlayer player = HEAD.next, tail = TAIL; player != tail; player = player.next)
        {
            SoundVoice voice = player.voice;
            if(voice != null)
                voice.resume();
        }
    }

    public static boolean loopRun(EngineThread loop)
    {
        return false;
    }

    public static void loopUpdate()
    {
        updateVoices();

        updateTime = GameHost.inputCounter;

        if(pendingRequests != 0)
        {
            pendingRequests = 0;

            // pause menu: fade out the effects
            for(AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; player = next)
            {
                next = player.next;
                if (player.usage == 1)
                    player.stop(-50F, 3960);
            }
        }

        // After each update the live player.next is read again, so that list changes made during
        // that update do not lead the walk onto a removed node; the saved next is used only when
        // the player unlinked itself.
        for(AudioPlayer player = HEAD.next, tail = TAIL, next; player != tail; )
        {
            next = player.next;
            player.update();
            // a player that removed itself while updating has no links left
            player = player.next;
            if(player == null)
                player = next;
        }
    }


    private static final int UI_VOLUME_MIN = -40;

    
}
