// Stand-in for the host media framework's listener for video frame events.
package com.sun.media.sjmc.event;

public interface VideoRendererListener
{
    void videoFrameUpdated (VideoRendererEvent event);
}
