// Stand-in for the host media framework's event: a new video frame is there.
package com.sun.media.sjmc.event;

import java.util.EventObject;

public class VideoRendererEvent extends EventObject
{
    private final double timestamp;
    private final String message;
    private final int frameNumber;

    public VideoRendererEvent (double timestamp, String message, Object source, int frameNumber)
    {
        super (source);
        this.timestamp = timestamp;
        this.message = message;
        this.frameNumber = frameNumber;
    }

    /** In seconds. */
    public double getTimestamp () { return timestamp; }
    public String getMessage () { return message; }
    public int getFrameNumber () { return frameNumber; }
}
