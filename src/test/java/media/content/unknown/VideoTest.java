/*
 * Checks the default visual component and the frame hand-over. After realize the component is a
 * GSTVideoComponentFX sized to the 64 by 48 clip, and while the clip plays each frame posts a
 * VideoRendererEvent whose listener fetches pixels through getData. Frames are delivered at the
 * component's bounds size, not the clip's, and assertRed checks a sample pixel.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import com.sun.media.SizeChangeEvent;
import com.sun.media.nio.Buffer;
import com.sun.media.sjmc.control.VideoDataBuffer;
import com.sun.media.sjmc.event.VideoRendererEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.EndOfMediaEvent;
import javax.media.RealizeCompleteEvent;

import org.junit.Test;

public class VideoTest
{
    static void assertRed (int rgb)
    {
        // Passes when the red channel is above 200 and green and blue are below 60; the hex string
        // shows the failing value.
        assertTrue (Integer.toHexString (rgb),
                    (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60 && (rgb & 0xff) < 60);
    }

    @Test
    public void framesReachListenersAndGetDataAtTheBoundsSize () throws Exception
    {
        Media media = new Media (Media.clip ());
        List<VideoRendererEvent> frames = new CopyOnWriteArrayList<VideoRendererEvent> ();
        List<Buffer> buffers = new CopyOnWriteArrayList<Buffer> ();
        VideoDataBuffer data = new VideoDataBuffer ();
        media.player.addVideoRendererListener (event -> {
            frames.add (event);
            media.player.getData (data);
            buffers.add (data.getBuffer ());
        });
        media.player.realize ();
        assertNotNull (media.await (RealizeCompleteEvent.class));
        assertTrue (media.player.isRenderable ());
        Component component = media.player.getVisualComponent ();
        assertTrue (component instanceof GSTVideoComponentFX);
        assertEquals (new Dimension (64, 48), component.getPreferredSize ());
        assertEquals (new Dimension (64, 48), media.player.getFrameSize ());
        SizeChangeEvent size = media.await (SizeChangeEvent.class);
        assertEquals (64, size.getWidth ());
        assertEquals (48, size.getHeight ());

        // Shrinking the bounds to 32 by 24 makes later frames arrive at that size.
        component.setBounds (new Rectangle (0, 0, 32, 24));
        assertEquals (new Dimension (32, 24), component.getSize ());
        media.player.start ();
        assertNotNull (media.await (EndOfMediaEvent.class));

        // The 2 s clip at 10 frames a second gives about 20 frames. At least 15 must arrive,
        // numbered from 0 without gaps, with the last one stamped after 1.5 s.
        assertTrue ("frames: " + frames.size (), frames.size () >= 15);
        for (int i = 0; i < frames.size (); i++)
            assertEquals (i, frames.get (i).getFrameNumber ());
        assertTrue (frames.get (frames.size () - 1).getTimestamp () > 1.5);
        // From the second frame on, the same Buffer object is reused.
        assertSame (buffers.get (1), buffers.get (buffers.size () - 1));
        assertEquals (32, data.getWidth ());
        assertEquals (24, data.getHeight ());
        assertEquals (32, data.getLineStride ());
        IntBuffer pixels = data.getBuffer ().getByteBuffer ().asIntBuffer ();
        assertEquals (32 * 24, pixels.remaining ());
        // Row 12, column 16 is index 12 * 32 + 16 = 400, the centre of the 32 by 24 frame.
        assertRed (pixels.get (12 * 32 + 16));
        media.player.close ();
    }
}
