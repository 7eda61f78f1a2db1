/*
 * Drives the audio engine: runLoop calls AudioManager.loopUpdate once per 1e9/fps nanoseconds,
 * while the pause and resume hooks pause or resume every listed voice.
 */
package mojo.audio;

import mojo.Platform;
import mojo.Screen;

import net.hexage.reaper.MainActivity;

public final class EngineThread extends Screen
{
    public int fps;


    @Override
    public final void workPause() { AudioManager.loopPause(); }

    @Override
    public final void workDestroy() {  }

    @Override
    public final void workResume() { AudioManager.loopResume(); }

    @Override
    public final void runLoop()
    {
        notifyRunning();
        if(AudioManager.loopRun(this))
            return;


        // 60 fps gives 16,666,666 ns; fps must not be zero.
        long period = (1000000000L)/fps;
        while(running())
        {
            MainActivity context = Platform.activity;
            long startTime = System.nanoTime();

            //update
            AudioManager.loopUpdate();
            sleepSync(startTime, period);
        }
    }
}
