/*
 * Checks the AWT video component. With the componentbase property set to AWT, the visual component
 * is a GSTVideoComponentAWT, and once the clip plays the screen at its centre shows the clip's red
 * while no VideoRendererEvent reaches Java listeners.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import com.sun.media.sjmc.event.VideoRendererEvent;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** The AWT component punches a hole, and the native video layer shows the video there. */
public class AwtLayerTest
{
    @BeforeClass
    public static void chooseAwt ()
    {
        // Set before any player is built; the property stays set for later test classes run in the
        // same JVM.
        System.setProperty ("jmf.gstreamer.componentbase", "AWT");
    }

    @Test
    public void videoShowsAtTheComponentsPlaceWithoutFrameEvents () throws Exception
    {
        Media media = new Media (Media.clip ());
        List<VideoRendererEvent> frames = new CopyOnWriteArrayList<VideoRendererEvent> ();
        media.player.addVideoRendererListener (frames::add);
        media.player.realize ();
        assertNotNull (media.await (RealizeCompleteEvent.class));
        Component video = media.player.getVisualComponent ();
        assertTrue (video instanceof GSTVideoComponentAWT);

        Frame frame = new Frame ();
        // A null layout keeps the bounds set below instead of letting the Frame resize the
        // component.
        frame.setLayout (null);
        frame.add (video);
        frame.setBounds (100, 100, 300, 200);
        video.setBounds (40, 30, 128, 96);
        frame.setVisible (true);
        media.player.start ();
        assertNotNull (media.await (StartEvent.class));
        Thread.sleep (1000);
        Point at = video.getLocationOnScreen ();
        // The point (64, 48) is the centre of the 128 by 96 bounds; the second of sleep gives the
        // native side time to draw before Robot reads the screen.
        VideoTest.assertRed (new Robot ().getPixelColor (at.x + 64, at.y + 48).getRGB ());
        assertTrue (frames.isEmpty ());
        media.player.close ();
        frame.dispose ();
    }
}
