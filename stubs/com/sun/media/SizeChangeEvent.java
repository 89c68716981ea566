// Stand-in for the host media framework's event: the video size is known or changed.
package com.sun.media;

import javax.media.Controller;
import javax.media.ControllerEvent;

/**
 * Carries a new video width, height and scale to controller listeners.
 */
public class SizeChangeEvent extends ControllerEvent
{
    private final int width, height;
    private final float scale;

    public SizeChangeEvent (Controller from, int width, int height, float scale)
    {
        super (from);
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int getWidth () { return width; }
    public int getHeight () { return height; }
    public float getScale () { return scale; }

    public String toString ()
    {
        return getClass ().getName () + "[" + width + "x" + height + ", scale=" + scale + "]";
    }
}
