/*
 * Exercises the Handler's controller behaviour through Media against generated WAV tones and the
 * bundled clip. It covers format hints from the extension, realize and its failure, real-time play
 * to the end, stop and resume, seeking, rate changes, duration, gain, string-named controls, added
 * controllers and close. Timing checks compare wall time from System.nanoTime with media time and
 * use wide tolerances, since playback starts asynchronously.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.media.ClockStartedError;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.MediaTimeSetEvent;
import javax.media.NotRealizedError;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;

import org.junit.Test;

public class PlaybackTest
{
    /**
     * Waits up to the default 10 s for prefetch to finish and fails the test otherwise.
     */
    private static Media prefetched (String locator) throws Exception
    {
        Media media = new Media (locator);
        media.player.prefetch ();
        assertNotNull (media.await (PrefetchCompleteEvent.class));
        return media;
    }

    private static double since (long nanos)
    {
        // Returns wall seconds since a System.nanoTime stamp; for example, 1.4e9 ns later gives
        // 1.4.
        return (System.nanoTime () - nanos) / 1e9;
    }

    @Test
    public void openTakesHintsFromTheExtensionAndRefusesOthers () throws Exception
    {
        // An audio-only hint plays the clip without its video.
        Path mp3 = Files.createTempFile ("clip", ".mp3");
        mp3.toFile ().deleteOnExit ();
        // substring(5) drops the "file:" prefix of the clip locator. The copy has the same bytes
        // under an .mp3 name, and its 0 by 0 frame size shows that the audio hint left out the
        // video.
        Files.copy (Paths.get (Media.clip ().substring (5)), mp3, StandardCopyOption.REPLACE_EXISTING);
        assertEquals (new Dimension (0, 0), prefetched ("file:" + mp3).player.getFrameSize ());
        assertEquals (new Dimension (64, 48), prefetched (Media.clip ()).player.getFrameSize ());
        try
        {
            // The refusal of a .txt locator has to come from setSource inside the Media
            // constructor, before any realize.
            new Media ("file:/tmp/notes.txt");
            fail ();
        }
        catch (IncompatibleSourceException expected) {}
    }

    @Test
    public void realizeOpensTheMediaAndFailsForAMissingFile () throws Exception
    {
        Media media = new Media (Media.wav (0.5));
        media.player.realize ();
        assertNotNull (media.await (RealizeCompleteEvent.class));
        assertEquals (Controller.Realized, media.player.getState ());

        Media missing = new Media ("file:/nonexistent/missing.wav");
        missing.player.realize ();
        assertNotNull (missing.await (ResourceUnavailableEvent.class));
        // A failed realize leaves the player Unrealized and the native handle at 0.
        assertEquals (Controller.Unrealized, missing.player.getState ());
        assertEquals (0, missing.player.handle);
    }

    @Test
    public void playsToTheEndInRealTime () throws Exception
    {
        Media media = new Media (Media.wav (1.5));
        long begin = System.nanoTime ();
        // start is called on an unrealized player, so it is expected to realize and prefetch by
        // itself first.
        media.player.start ();
        assertNotNull (media.await (StartEvent.class));
        EndOfMediaEvent end = media.await (EndOfMediaEvent.class);
        assertNotNull (end);
        // The 1.5 s tone may take up to about 2 s more to begin, but it cannot finish in less than
        // about 1.3 s of real time.
        assertTrue ("took " + since (begin), since (begin) > 1.3 && since (begin) < 3.5);
        assertEquals (1.5, end.getMediaTime ().getSeconds (), 0.1);
        StopByRequestEvent stop = media.await (StopByRequestEvent.class);
        // End of media is posted before the StopByRequestEvent, and the player drops back to
        // Prefetched, not Realized.
        assertTrue (media.events.indexOf (end) < media.events.indexOf (stop));
        assertEquals (Controller.Prefetched, media.player.getState ());
        media.player.close ();
    }

    @Test
    public void stopHoldsThePositionAndStartResumes () throws Exception
    {
        Media media = new Media (Media.wav (1.5));
        media.player.start ();
        Thread.sleep (600);
        media.player.stop ();
        double held = media.seconds ();
        // After 600 ms of wall time the position must lie between 0.3 and 1.0 s, which allows for
        // startup delay.
        assertTrue ("held at " + held, held > 0.3 && held < 1.0);
        Thread.sleep (400);
        assertEquals (held, media.seconds (), 0.05);

        long begin = System.nanoTime ();
        media.player.start ();
        media.player.start ();
        // The first StartEvent came from the earlier start, so the resumed and repeated starts are
        // the second and third, and both must report the held position.
        StartEvent resumed = media.await (StartEvent.class, 2, 1000);
        StartEvent repeated = media.await (StartEvent.class, 3, 1000);
        assertEquals (resumed.getMediaTime ().getNanoseconds (), repeated.getMediaTime ().getNanoseconds ());
        assertEquals (held, resumed.getMediaTime ().getSeconds (), 0.05);
        assertNotNull (media.await (EndOfMediaEvent.class));
        // Only the rest of the tone should play: a position held at 0.6 s leaves about 0.9 s.
        assertEquals (1.5 - held, since (begin), 0.5);
        media.player.close ();
    }

    @Test
    public void setMediaTimeMovesThePosition () throws Exception
    {
        Media media = new Media (Media.wav (2));
        try
        {
            media.player.setMediaTime (new Time (1.0));
            fail ();
        }
        catch (NotRealizedError expected) {}
        media.player.prefetch ();
        assertNotNull (media.await (PrefetchCompleteEvent.class));
        media.player.setMediaTime (new Time (1.2));
        assertNotNull (media.await (MediaTimeSetEvent.class));
        assertEquals (1.2, media.seconds (), 0.05);
        long begin = System.nanoTime ();
        media.player.start ();
        assertNotNull (media.await (EndOfMediaEvent.class));
        // Starting at 1.2 s of a 2 s tone leaves 0.8 s to play.
        assertEquals (0.8, since (begin), 0.4);
        media.player.close ();
    }

    @Test
    public void rateTwoPlaysTwiceAsFastAndZeroPauses () throws Exception
    {
        Media media = prefetched (Media.wav (2));
        // A negative rate is refused, and setRate returns the rate in effect, 1.0.
        assertEquals (1.0f, media.player.setRate (-1), 0);
        assertEquals (2.0f, media.player.setRate (2), 0);
        assertEquals (2.0f, media.await (RateChangeEvent.class).getRate (), 0);
        media.player.setRate (0);
        media.player.setRate (2);
        Thread.sleep (300);
        // Setting the rate to 0 and then back to 2 before start must not move the position.
        assertEquals (0, media.seconds (), 0.05);

        long begin = System.nanoTime ();
        media.player.start ();
        Thread.sleep (400);
        assertEquals (0.0f, media.player.setRate (0), 0);
        double paused = media.seconds ();
        // 400 ms at rate 2 is about 0.8 s of media; setRate(0) then returns 0 and freezes the
        // position.
        assertEquals (0.8, paused, 0.3);
        Thread.sleep (400);
        assertEquals (paused, media.seconds (), 0.05);
        media.player.setRate (2);
        assertNotNull (media.await (EndOfMediaEvent.class));
        // The wall time adds up to about 1.4 s: 0.4 s at rate 2, 0.4 s paused, then the remaining
        // 1.2 s of media at rate 2 in 0.6 s.
        assertEquals (1.4, since (begin), 0.4);
        media.player.close ();
    }

    @Test
    public void durationIsKnownOncePrefetched () throws Exception
    {
        Media media = new Media (Media.wav (1.5));
        media.player.realize ();
        assertNotNull (media.await (RealizeCompleteEvent.class));
        // Duration stays DURATION_UNKNOWN after realize and becomes known only after prefetch,
        // which also posts a DurationUpdateEvent.
        assertEquals (Controller.DURATION_UNKNOWN, media.player.getDuration ());
        media.player.prefetch ();
        assertNotNull (media.await (PrefetchCompleteEvent.class));
        assertEquals (1.5, media.player.getDuration ().getSeconds (), 0.01);
        assertEquals (1.5, media.await (DurationUpdateEvent.class).getDuration ().getSeconds (), 0.01);
        media.player.close ();
    }

    @Test
    public void gainControlReachesThePipelineVolume () throws Exception
    {
        Media media = prefetched (Media.wav (0.5));
        GainControl gain = media.player.getGainControl ();
        int handle = media.player.handle;
        assertEquals (1.0f, gain.getLevel (), 0.001);
        gain.setLevel (0.25f);
        // The level is read back from the native pipeline through the handle, not from the Java
        // control.
        assertEquals (0.25f, GSTGainControl.nativeGetLevel (handle), 0.001);
        gain.setMute (true);
        // Mute reads 0 on the native side, and a level set while muted stays silent. Unmuting
        // applies the latest level, 0.5.
        assertEquals (0.0f, GSTGainControl.nativeGetLevel (handle), 0.001);
        gain.setLevel (0.5f);
        assertEquals (0.0f, GSTGainControl.nativeGetLevel (handle), 0.001);
        gain.setMute (false);
        assertEquals (0.5f, GSTGainControl.nativeGetLevel (handle), 0.001);
        media.player.close ();
    }

    @Test
    public void namedControlsSetStartTimeAndBalanceAndReportMalformedNumbers () throws Exception
    {
        Media media = new Media (Media.wav (2));
        // A "StartTime" name carries nanoseconds and getControl returns null; 1500000000 ns is 1.5
        // s, and the position is checked once prefetch completes.
        assertNull (media.player.getControl ("StartTime1500000000"));
        media.player.prefetch ();
        assertNotNull (media.await (PrefetchCompleteEvent.class));
        assertEquals (1.5, media.seconds (), 0.05);
        assertNull (media.player.getControl ("Balance-0.5"));

        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream ();
        // Malformed numbers are reported on System.out, so System.out is swapped for a buffer and
        // restored in finally even if getControl throws.
        System.setOut (new PrintStream (report, true));
        try
        {
            media.player.getControl ("StartTime0.5s");
            media.player.getControl ("Balanceleft");
        }
        finally
        {
            System.setOut (out);
        }
        assertTrue (report.toString (), report.toString ().contains ("setStartTime: 0.5s"));
        assertTrue (report.toString (), report.toString ().contains ("setBalance: left"));
        // The malformed start time leaves the position at 1.5 s.
        assertEquals (1.5, media.seconds (), 0.05);
        media.player.close ();
    }

    @Test
    public void addedControllerFollowsThePlayerAndClosesWithIt () throws Exception
    {
        Media player = new Media (Media.wav (2)), added = new Media (Media.wav (2));
        try
        {
            // Adding needs both controllers realized: first an unrealized player, then an
            // unrealized added controller, each raise NotRealizedError.
            player.player.addController (added.player);
            fail ();
        }
        catch (NotRealizedError expected) {}
        player.player.realize ();
        assertNotNull (player.await (RealizeCompleteEvent.class));
        try
        {
            player.player.addController (added.player);
            fail ();
        }
        catch (NotRealizedError expected) {}
        added.player.realize ();
        assertNotNull (added.await (RealizeCompleteEvent.class));

        player.player.setMediaTime (new Time (0.5));
        player.player.setStopTime (new Time (1.5));
        player.player.addController (added.player);
        // Once added, the controller shares the player's time base and takes its media time of 0.5
        // s and stop time of 1.5 s. Removing it gives it a time base of its own again.
        assertSame (player.player.getTimeBase (), added.player.getTimeBase ());
        assertEquals (0.5, added.seconds (), 0.05);
        assertEquals (1.5, added.player.getStopTime ().getSeconds (), 0);
        player.player.removeController (added.player);
        assertNotSame (player.player.getTimeBase (), added.player.getTimeBase ());

        player.player.addController (added.player);
        player.player.start ();
        assertNotNull (player.await (StartEvent.class));
        try
        {
            // A started player refuses new controllers with ClockStartedError.
            player.player.addController (new Media (Media.wav (1)).player);
            fail ();
        }
        catch (ClockStartedError expected) {}
        player.player.close ();
        // Closing the player also closes the added controller.
        assertNotNull (added.await (ControllerClosedEvent.class));
    }

    @Test
    public void aControllerThatRefusesTheRateBringsThePlayerBackToOne () throws Exception
    {
        // The udp locator on port 0 gives a live source; once it is added, the player's rate of 2
        // falls back to 1.0.
        Media player = new Media (Media.wav (1)), live = new Media ("udp://127.0.0.1:0");
        player.player.realize ();
        live.player.realize ();
        assertNotNull (player.await (RealizeCompleteEvent.class));
        assertNotNull (live.await (RealizeCompleteEvent.class));
        assertEquals (2.0f, player.player.setRate (2), 0);
        player.player.addController (live.player);
        assertEquals (1.0f, player.player.getRate (), 0);
        player.player.close ();
    }

    @Test
    public void closeReleasesTheNativeSideAndIgnoresLaterCallbacks () throws Exception
    {
        Media media = new Media (Media.wav (2));
        media.player.start ();
        assertNotNull (media.await (StartEvent.class));
        int handle = media.player.handle;
        media.player.close ();
        assertNotNull (media.await (ControllerClosedEvent.class));
        assertEquals (0, media.player.handle);
        // After close the old handle no longer works on the native side: its media time reads -1,
        // and a late end-of-media callback for it posts no event.
        assertEquals (-1, Handler.nativeGetMediaTime (handle));
        int events = media.events.size ();
        Handler.sendEndOfMedia (handle);
        assertEquals (events, media.events.size ());
    }
}
