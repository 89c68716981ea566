// Stand-in for the host media framework's video render control interface.
package com.sun.media.sjmc.control;

import com.sun.media.sjmc.event.VideoRendererListener;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Lets a caller paint frames, read frame data and hear frame updates.
 */
public interface VideoRenderControl
{
    String getName ();
    boolean isRenderable ();
    void setDefaultRendering (boolean defaultRendering);
    boolean getDefaultRendering ();
    void paintVideoFrame (Graphics g, Rectangle r);
    void paintVideo (Graphics g, Rectangle r1, Rectangle r2);
    void addVideoRendererListener (VideoRendererListener l);
    void removeVideoRendererListener (VideoRendererListener l);
    void getData (VideoDataBuffer data);
    int[] getFormats ();
    ArrayList getColorSpaces (int format);
    Dimension getFrameSize ();
}
