/*
 * A worker thread that loads queued sounds one at a time through loadAsync. Other threads add
 * items with enqueue and change its state with requestState. Both go through monitor, whose
 * signals wake the run loop and the waiting requester.
 */
package mojo.audio;

import app.util2.ArrayWindow;
import mojo.EventListener;
import mojo.EventLock;
import mojo.Platform;
import mojo.Sound;
import mojo.WorkerThread;

import net.hexage.reaper.MainActivity;

public final class StreamLoader extends WorkerThread
{
    public final EventLock monitor;
    // states: 1 running, 2 paused, 3 finishing, 4 stopped
    public volatile int state;
    public volatile int request;
    public EventListener listener;

    /**
     * A ring buffer: offset is the read index and length the write index, over a power-of-two
     * array so indices wrap by masking; it is empty when the two are equal.
     */
    public final ArrayWindow queue;


    public StreamLoader()
    {
        super();
        this.monitor = new EventLock();

        ArrayWindow queue = new ArrayWindow();
        queue.items = new Object[16];
        this.queue = queue;
    }

    public final void enqueue(AudioPlayer player)
    {
        EventLock l = monitor;
        l.lock();

        ArrayWindow queue = this.queue;
        {
            Object any[] = queue.items;
            int p = queue.length;
            any[p] = player;
            p = (p + 1) & (any.length - 1);
            queue.length = p;
            // Filling the last free slot makes the indices meet, so the array is doubled and
            // unrolled at once: with 16 slots and offset 5, slots 5..15 move to 0..10 and slots
            // 0..4 to 11..15, leaving offset 0 and length 16.
            if(p == queue.offset)
            {
                //grow
                int n = any.length;
                int m = n - queue.offset;
                Object items[] = new Object[n << 1];
                MainActivity context = Platform.activity;
                System.arraycopy(any, queue.offset, items, 0, m);
                System.arraycopy(queue.items, 0, items, m, n - m);
                queue.items = items;
                queue.offset = 0;
                queue.length = n;
            }
        }

        l.signalAll();
        l.unlock();
    }

    /**
     * Blocks until the run loop reports the requested state, ignoring interrupts; called from the
     * loader thread itself, it would wait forever.
     */
    public final void requestState(int state)
    {
        EventLock l = monitor;

        l.lock();
        request = state;
        l.signalAll();
        while(request != this.state)
        {
            try
            {
                l.condition.await();
            }
            catch (InterruptedException e)
            {
            }
        }
        l.unlock();
    }

    @Override
    public final void run()
    {
        state = 1;
        request = 1;

        for(;;)
        {
            Sound item;
            monitor.lock();
            // Sleeps only while running with an empty queue and no listener.
            while(request == 1 && queue.offset == queue.length && listener == null)
            {
                try
                {
                    monitor.condition.await();
                }
                catch (InterruptedException e)
                {
                }
            }
            {
                ArrayWindow queue = this.queue;

                Object any[] = queue.items;
                int p = queue.offset;
                // An empty queue yields null, since dequeued slots are cleared.
                item = (Sound) any[p];
                if(null != item)
                {
                    any[p] = null;
                    queue.offset = (p + 1) & (any.length - 1);
                }
            }
            monitor.unlock();

            if(request != 1)
            {
                monitor.lock();
                state = request;
                // A pause acknowledges the requester, then parks until the request changes and
                // adopts the new state; a stop ends the thread and drops any item just taken.
                if(request == 2)
                {
                    monitor.signalAll();
                    while(request == 2)
                    {
                        try
                        {
                            monitor.condition.await();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    state = request;
                }
                monitor.signalAll();
                monitor.unlock();

                if(state == 4)
                    break;
            }

            // Once the queue is drained, a waiting listener gets its completion event and the
            // thread ends in state 3; with no listener it loops back.
            if(null == item)
            {
                if(null == listener)
                    continue;

                state = 3;
                AudioManager.onLoaderCompleted(listener);
                break;
            }

            try
            {
                item.loadAsync();
            }
            catch (Throwable t)
            {
                // A failed load is logged and the loop carries on.
                Platform.logException(t);
            }
        }
    }
}
