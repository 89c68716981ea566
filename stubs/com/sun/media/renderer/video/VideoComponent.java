// Stand-in for the host media framework's video component interface.
package com.sun.media.renderer.video;

import java.awt.Dimension;

public interface VideoComponent
{
    void videoSetSize (int w, int h);
    void videoSetPosition (int x, int y);
    void videoSetBounds (int x, int y, int w, int h);
    void videoSetVisible (boolean visible);
    Dimension videoGetPreferredSize ();
}
