/*
 * Test helper that wraps one Handler fed a URLDataSource and records every ControllerEvent it
 * posts, so tests can wait for the nth event of a type with a timeout. The listener and await
 * share the Media monitor: controllerUpdate appends and notifies, and await waits until enough
 * events of the type exist. It also builds the test inputs: a generated WAV tone, the path of the
 * bundled clip, and a child JVM that runs a main class with given system properties.
 */
package media.content.unknown;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.MediaLocator;
import javax.media.protocol.URLDataSource;

/** A player joined as the host joins it: a Handler given a DataSource for a locator, and its events. */
class Media implements ControllerListener
{
    final Handler player = new Handler ();
    /**
     * Copy-on-write lets count and await stream the list while listener threads append to it.
     * Events are never removed, so earlier events stay findable.
     */
    final List<ControllerEvent> events = new CopyOnWriteArrayList<ControllerEvent> ();

    /**
     * setSource may throw, for example IncompatibleSourceException for a refused locator, and then
     * the constructor fails before any listener is registered.
     */
    Media (String locator) throws Exception
    {
        URLDataSource source = new URLDataSource ();
        source.setLocator (new MediaLocator (locator));
        player.setSource (source);
        player.addControllerListener (this);
    }

    public synchronized void controllerUpdate (ControllerEvent event)
    {
        events.add (event);
        notifyAll ();
    }

    int count (Class<?> type)
    {
        return (int)events.stream ().filter (type::isInstance).count ();
    }

    /** Waits for the nth event of the type, and returns it, or null after the timeout. */
    synchronized <T> T await (Class<T> type, int n, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis () + millis;
        // wait(0) would wait forever, so the remaining time is kept at least 1 ms. An event that
        // was already recorded satisfies the loop at once.
        while (count (type) < n && System.currentTimeMillis () < end)
            wait (Math.max (1, end - System.currentTimeMillis ()));
        List<ControllerEvent> found = events.stream ().filter (type::isInstance).collect (Collectors.toList ());
        // n counts from 1: await(StartEvent.class, 2, 1000) returns the second StartEvent, or null
        // if fewer than two arrived in time.
        return found.size () < n ? null : type.cast (found.get (n - 1));
    }

    <T> T await (Class<T> type) throws InterruptedException
    {
        return await (type, 1, 10000);
    }

    double seconds ()
    {
        return player.getMediaTime ().getSeconds ();
    }

    /** A mono 16-bit 8 kHz WAV file of a 440 Hz tone. */
    static String wav (double seconds) throws Exception
    {
        File file = File.createTempFile ("tone", ".wav");
        file.deleteOnExit ();
        int samples = (int)(seconds * 8000);
        try (DataOutputStream out = new DataOutputStream (new FileOutputStream (file)))
        {
            out.writeBytes ("RIFF");
            // Header fields follow the standard PCM WAV layout in little-endian order, hence
            // reverseBytes. For example, 0.5 s gives 4000 samples, 8000 data bytes and a RIFF size
            // of 8036, and the byte rate of 16000 is 8000 samples of 2 bytes each.
            out.writeInt (Integer.reverseBytes (36 + samples * 2));
            out.writeBytes ("WAVEfmt ");
            out.writeInt (Integer.reverseBytes (16));
            out.writeShort (Short.reverseBytes ((short)1));
            out.writeShort (Short.reverseBytes ((short)1));
            out.writeInt (Integer.reverseBytes (8000));
            out.writeInt (Integer.reverseBytes (16000));
            out.writeShort (Short.reverseBytes ((short)2));
            out.writeShort (Short.reverseBytes ((short)16));
            out.writeBytes ("data");
            out.writeInt (Integer.reverseBytes (samples * 2));
            for (int i = 0; i < samples; i++)
                out.writeShort (Short.reverseBytes ((short)(8000 * Math.sin (2 * Math.PI * 440 * i / 8000))));
        }
        return "file:" + file.getPath ();
    }

    /** The 2 s clip of 64x48 red MPEG-4 video in MPEG-TS, 10 frames a second. */
    static String clip ()
    {
        // The path is resolved against the working directory, so it only finds the clip when tests
        // run from the project root.
        return "file:" + new File ("src/test/resources/clip.ts").getAbsolutePath ();
    }

    /** Runs the main class in a JVM of its own with the properties given, and returns its output. */
    static String runJava (Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<String> ();
        command.add (System.getProperty ("java.home") + "/bin/java");
        command.add ("-cp");
        command.add (System.getProperty ("java.class.path"));
        // The child gets the same class path and takes its native library path from the native.dir
        // property. The args are JVM options placed before the class name, so none of them reach
        // the child's main arguments.
        command.add ("-Djava.library.path=" + System.getProperty ("native.dir"));
        for (String arg : args)
            command.add (arg);
        command.add (main.getName ());
        Process process = new ProcessBuilder (command).redirectErrorStream (true).start ();
        try (BufferedReader reader = new BufferedReader (new InputStreamReader (process.getInputStream ())))
        {
            // Reading to the end before waitFor keeps the child from blocking on a full pipe;
            // stderr is merged in so log lines are captured too.
            String output = reader.lines ().collect (Collectors.joining ("\n"));
            process.waitFor ();
            return output;
        }
    }
}
