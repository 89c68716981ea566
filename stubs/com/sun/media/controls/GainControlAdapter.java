// Stand-in for the host media framework's gain control base: level 0..1, mute, dB and listeners.
package com.sun.media.controls;

import java.awt.Component;
import java.util.ArrayList;

import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;
import javax.media.GainControl;

/**
 * Keeps a level clamped to 0..1 and a mute flag, and notifies each listener only when a value
 * actually changes. The dB value is derived from the level, so setDB(-6) stores about 0.501.
 */
public class GainControlAdapter implements GainControl
{
    private float level = 1.0f;
    private boolean mute = false;
    private final ArrayList<GainChangeListener> listeners = new ArrayList<GainChangeListener> ();

    /** Sets no level: subclasses override setLevel. */
    public GainControlAdapter ()
    {
    }

    public float getLevel ()
    {
        return level;
    }

    /** Clamps to 0..1 and returns the level set. */
    public float setLevel (float newLevel)
    {
        newLevel = Math.max (0.0f, Math.min (1.0f, newLevel));
        if (newLevel != level)
        {
            level = newLevel;
            fireGainChange ();
        }
        return level;
    }

    public boolean getMute ()
    {
        return mute;
    }

    public void setMute (boolean newMute)
    {
        if (newMute != mute)
        {
            mute = newMute;
            fireGainChange ();
        }
    }

    /** 0 dB is level 1; level 0 is minus infinity. */
    public float getDB ()
    {
        return (float)(20.0 * Math.log10 (getLevel ()));
    }

    public float setDB (float gain)
    {
        setLevel ((float)Math.pow (10.0, gain / 20.0));
        return getDB ();
    }

    public void addGainChangeListener (GainChangeListener listener)
    {
        synchronized (listeners) { listeners.add (listener); }
    }

    public void removeGainChangeListener (GainChangeListener listener)
    {
        synchronized (listeners) { listeners.remove (listener); }
    }

    public Component getControlComponent ()
    {
        return null;
    }

    private void fireGainChange ()
    {
        GainChangeEvent event = new GainChangeEvent (this, mute, getDB (), level);
        ArrayList<GainChangeListener> copy;
        synchronized (listeners) { copy = new ArrayList<GainChangeListener> (listeners); }
        for (GainChangeListener l : copy)
            l.gainChange (event);
    }
}
