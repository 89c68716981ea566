// Stand-in for the host media framework's controller base class: the javax.media controller
// state machine that the plug-in's Handler builds on.
package com.sun.media;

import java.util.ArrayList;

import javax.media.ClockStartedError;
import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DeallocateEvent;
import javax.media.IncompatibleTimeBaseException;
import javax.media.NotPrefetchedError;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.SystemTimeBase;
import javax.media.Time;
import javax.media.TimeBase;

/**
 * Runs the controller state machine: realize and prefetch change state under the lock, then hand
 * the work to a new thread that calls doRealize and doPrefetch. After a successful realize, that
 * thread goes on to prefetch only when the controller is not closed and the target state has
 * reached Prefetched. Every setState wakes the threads waiting on this object. Events reach
 * listeners on whichever thread made the change.
 */
public abstract class BasicController implements Controller
{
    protected int state = Unrealized;
    private int targetState = Unrealized;
    private boolean closed = false;
    private final ArrayList<ControllerListener> listeners = new ArrayList<ControllerListener> ();
    private TimeBase timeBase = new SystemTimeBase ();
    private Time stopTime = RESET;
    private Time startMediaTime = new Time (0);
    private Time startTimeBaseTime = new Time (0);

    protected abstract boolean doRealize ();
    protected abstract void abortRealize ();
    protected abstract boolean doPrefetch ();
    protected abstract void abortPrefetch ();
    protected abstract void doStart ();
    protected abstract void doStop ();
    protected abstract void doClose ();

    public int getState ()
    {
        return state;
    }

    public int getTargetState ()
    {
        return targetState;
    }

    protected synchronized void setTargetState (int target)
    {
        targetState = target;
    }

    /** Every state change wakes the threads waiting on this controller. */
    private synchronized void setState (int newState)
    {
        state = newState;
        notifyAll ();
    }

    public synchronized void realize ()
    {
        if (closed || state != Unrealized)
            return;
        if (targetState < Realized)
            targetState = Realized;
        setState (Realizing);
        new Thread ("BasicController-realize")
        {
            public void run ()
            {
                runTransitions ();
            }
        }.start ();
    }

    public synchronized void prefetch ()
    {
        if (closed || state >= Prefetching || state == Realizing)
        {
            if (state == Realizing && targetState < Prefetched)
                targetState = Prefetched;
            return;
        }
        if (targetState < Prefetched)
            targetState = Prefetched;
        if (state == Unrealized)
        {
            realize ();
            return;
        }
        setState (Prefetching);
        new Thread ("BasicController-prefetch")
        {
            public void run ()
            {
                runTransitions ();
            }
        }.start ();
    }

    /** The worker: realizes and, when the target asks for it, prefetches. */
    private void runTransitions ()
    {
        if (state == Realizing)
        {
            if (!doRealize ())
            {
                synchronized (this)
                {
                    targetState = Unrealized;
                    setState (Unrealized);
                }
                sendEvent (new ResourceUnavailableEvent (this, "realize failed"));
                return;
            }
            setState (Realized);
            sendEvent (new RealizeCompleteEvent (this, Realizing, Realized, targetState));
            synchronized (this)
            {
                // A prefetch call made while realizing only raises the target state, so this check
                // is what carries that prefetch out.
                if (closed || targetState < Prefetched)
                    return;
                setState (Prefetching);
            }
        }
        if (doPrefetch ())
        {
            completePrefetch ();
        }
        else
        {
            setState (Realized);
            sendEvent (new ResourceUnavailableEvent (this, "prefetch failed"));
        }
    }

    protected void completePrefetch ()
    {
        setState (Prefetched);
        sendEvent (new PrefetchCompleteEvent (this, Prefetching, Prefetched, targetState));
    }

    public synchronized void syncStart (Time at)
    {
        if (state != Prefetched)
            throwError (new NotPrefetchedError ("Cannot start a controller that is not prefetched"));
        startMediaTime = getMediaTime ();
        startTimeBaseTime = at;
        targetState = Started;
        doStart ();
        setState (Started);
        sendEvent (new StartEvent (this, Prefetched, Started, Started, startMediaTime, at));
    }

    /** Started to Prefetched; sends no event. */
    public synchronized void stop ()
    {
        if (targetState > Prefetched)
            targetState = Prefetched;
        if (state == Started)
        {
            doStop ();
            setState (Prefetched);
        }
    }

    public synchronized void deallocate ()
    {
        if (state == Started)
            throwError (new ClockStartedError ("Cannot deallocate a started controller"));
        int previous = state;
        if (state == Realizing)
        {
            abortRealize ();
            setState (Unrealized);
        }
        else if (state == Prefetching || state == Prefetched)
        {
            if (state == Prefetching)
                abortPrefetch ();
            setState (Realized);
        }
        targetState = state;
        sendEvent (new DeallocateEvent (this, previous, state, targetState, getMediaTime ()));
    }

    public void close ()
    {
        close (false);
    }

    /** With stopFirst a started controller is stopped before it closes. */
    public void close (boolean stopFirst)
    {
        synchronized (this)
        {
            if (closed)
                return;
            if (stopFirst && state == Started)
                stop ();
            closed = true;
        }
        doClose ();
    }

    public void addControllerListener (ControllerListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains (listener))
                listeners.add (listener);
        }
    }

    public void removeControllerListener (ControllerListener listener)
    {
        synchronized (listeners) { listeners.remove (listener); }
    }

    /** Dispatches in the calling thread. */
    protected void sendEvent (ControllerEvent event)
    {
        ArrayList<ControllerListener> copy;
        synchronized (listeners) { copy = new ArrayList<ControllerListener> (listeners); }
        for (ControllerListener l : copy)
            l.controllerUpdate (event);
    }

    protected void throwError (Error e)
    {
        throw e;
    }

    public TimeBase getTimeBase ()
    {
        return timeBase;
    }

    /** null brings back the default time base. */
    public void setTimeBase (TimeBase master) throws IncompatibleTimeBaseException
    {
        if (state == Started)
            throwError (new ClockStartedError ("Cannot set the time base of a started controller"));
        timeBase = master != null ? master : new SystemTimeBase ();
    }

    public Time getStopTime ()
    {
        return stopTime;
    }

    public void setStopTime (Time t)
    {
        if (t.getNanoseconds () != stopTime.getNanoseconds ())
        {
            stopTime = t;
            sendEvent (new StopTimeChangeEvent (this, t));
        }
    }

    public Time getSyncTime ()
    {
        return getMediaTime ();
    }

    public Time mapToTimeBase (Time t) throws ClockStoppedException
    {
        if (state != Started)
            throw new ClockStoppedException ();
        return new Time (startTimeBaseTime.getNanoseconds () +
                         (long)((t.getNanoseconds () - startMediaTime.getNanoseconds ()) / getRate ()));
    }

    public Time getStartLatency ()
    {
        return LATENCY_UNKNOWN;
    }

    public Control[] getControls ()
    {
        return new Control[0];
    }
}
