/*
 * Runs this class's main in a child JVM and inspects its output. One test checks that players
 * still playing when the JVM exits are closed automatically, and the other checks that the
 * log.native property decides whether native logging appears.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import javax.media.StartEvent;

import org.junit.Test;

/** Runs a host in a JVM of its own. */
public class ShutdownAndLogLevelTest
{
    /** Loads the plug-in, and with -Dmedia given starts playing it and exits while it plays. */
    public static void main (String[] args) throws Exception
    {
        // Loading Handler runs its static initializer. Without -Dmedia, main returns right after
        // that, which is enough for the log.native checks.
        Class.forName (Handler.class.getName ());
        if (System.getProperty ("media") == null)
            return;
        Media media = new Media (System.getProperty ("media"));
        media.player.addControllerListener (event -> System.out.println ("event " + event.getClass ().getSimpleName ()));
        media.player.start ();
        media.await (StartEvent.class);
        // The JVM exits while the 5 s tone is still playing, so the close is left to shutdown.
        System.exit (0);
    }

    @Test
    public void openPlayersAreClosedAtExit () throws Exception
    {
        String output = Media.runJava (ShutdownAndLogLevelTest.class, "-Dlog.level=0", "-Dmedia=" + Media.wav (5));
        assertTrue (output, output.contains ("event StartEvent"));
        assertTrue (output, output.contains ("auto closing player"));
        assertTrue (output, output.contains ("event ControllerClosedEvent"));
    }

    @Test
    public void nativeLogLevelReachesTheNativeSide () throws Exception
    {
        assertTrue (Media.runJava (ShutdownAndLogLevelTest.class, "-Dlog.native=1").contains ("gstplugin: initialized"));
        assertFalse (Media.runJava (ShutdownAndLogLevelTest.class, "-Dlog.native=0").contains ("gstplugin: initialized"));
        // A value that is not a number must be reported rather than ignored.
        assertTrue (Media.runJava (ShutdownAndLogLevelTest.class, "-Dlog.native=loud").contains ("Illegal log.native value"));
    }
}
