// Stand-in for the host media framework's event: the media turned out to be corrupted.
package com.sun.media;

import javax.media.Controller;
import javax.media.ControllerErrorEvent;

public class MediaCorruptedEvent extends ControllerErrorEvent
{
    public MediaCorruptedEvent (Controller from, String message)
    {
        super (from, message);
    }
}
