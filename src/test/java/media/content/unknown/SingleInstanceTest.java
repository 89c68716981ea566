/*
 * Checks the jmf.players.maxinstances limit of 1. Realizing one player closes the other realized
 * players, and a close that races such a realize finishes without deadlock.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import javax.media.ControllerClosedEvent;
import javax.media.EndOfMediaEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class SingleInstanceTest
{
    @BeforeClass
    public static void limitToOne ()
    {
        // Set before any player in this class is built; the property remains set for the rest of
        // the JVM.
        System.setProperty ("jmf.players.maxinstances", "1");
    }

    @Test
    public void realizingAPlayerClosesTheOtherRealizedOnes () throws Exception
    {
        Media playing = new Media (Media.wav (3)), unrealized = new Media (Media.wav (1)), next = new Media (Media.wav (0.5));
        playing.player.start ();
        assertNotNull (playing.await (StartEvent.class));
        // next is started while unrealized, so its realize closes the playing player, which stops
        // first. The player in unrealized was never realized and stays open.
        next.player.start ();
        ControllerClosedEvent closed = playing.await (ControllerClosedEvent.class);
        assertNotNull (closed);
        assertTrue (playing.events.indexOf (playing.await (StopByRequestEvent.class)) < playing.events.indexOf (closed));
        assertNotNull (next.await (EndOfMediaEvent.class));
        assertEquals (0, unrealized.count (ControllerClosedEvent.class));
        next.player.close ();
    }

    @Test
    public void closingAPlayerWhileAnotherRealizesEndsBoth () throws Exception
    {
        Media closing = new Media (Media.wav (1)), next = new Media (Media.wav (1));
        closing.player.realize ();
        assertNotNull (closing.await (RealizeCompleteEvent.class));
        // The thread would hang if realize and close each waited for the other's monitor; the 10 s
        // limit on join turns that into a test failure instead of a hung build.
        Thread closer = new Thread (() ->
        {
            // Holds the closing player's monitor, as its close does, while the other realizes.
            synchronized (closing.player)
            {
                next.player.realize ();
                try { Thread.sleep (500); } catch (InterruptedException e) {}
                closing.player.close ();
            }
        });
        closer.start ();
        closer.join (10000);
        assertFalse ("deadlocked", closer.isAlive ());
        assertNotNull (next.await (RealizeCompleteEvent.class));
        // Both the instance limit and the explicit close reach the closing player, yet exactly one
        // ControllerClosedEvent must be posted.
        assertEquals (1, closing.count (ControllerClosedEvent.class));
        next.player.close ();
    }
}
