/*
 * Plays the clip over HTTP from an in-process HttpServer and over UDP from a DatagramSocket. serve
 * installs a handler that answers HEAD with the Content-Length and GET with the clip written in
 * small flushed chunks, slowed after the first third, so the player starts before the download
 * ends. The HTTP tests check the duration estimate from that length, the buffering events, and the
 * stop on corrupted media when the body is cut short. The UDP test checks that video size and
 * position come through.
 */
package media.content.unknown;

import static org.junit.Assert.*;

import com.sun.media.MediaCorruptedEvent;
import com.sun.media.SizeChangeEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.media.CachingControlEvent;
import javax.media.Controller;
import javax.media.EndOfMediaEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;

import org.junit.After;
import org.junit.Test;

public class StreamTest
{
    private HttpServer server;
    /**
     * Written by a server thread on HEAD and read by the test thread, hence volatile.
     */
    private volatile String headLength;

    /** Serves the clip at about its own pace: Content-Length on HEAD, chunked on GET, or cut short. */
    private String serve (boolean cutShort) throws Exception
    {
        byte[] clip = Files.readAllBytes (Paths.get ("src/test/resources/clip.ts"));
        // Port 0 binds a free loopback port, which is read back to build the URL.
        server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
        server.createContext ("/clip.ts", (HttpExchange exchange) -> {
            if (exchange.getRequestMethod ().equals ("HEAD"))
            {
                headLength = String.valueOf (clip.length);
                exchange.getResponseHeaders ().set ("Content-Length", headLength);
                // A length of -1 sends the headers with no body, as HEAD needs.
                exchange.sendResponseHeaders (200, -1);
                exchange.close ();
                return;
            }
            // A length of 0 makes HttpServer send a chunked body. When cut short, the full length
            // is announced but only half is written, and the stream is never closed, so the body
            // ends early.
            exchange.sendResponseHeaders (200, cutShort ? clip.length : 0);
            OutputStream out = exchange.getResponseBody ();
            int end = cutShort ? clip.length / 2 : clip.length;
            try
            {
                for (int i = 0; i < end; i += 564)
                {
                    out.write (Arrays.copyOfRange (clip, i, Math.min (end, i + 564)));
                    out.flush ();
                    // Chunks that start past a third of the clip wait 120 ms each; for the
                    // 10904-byte clip that is 13 chunks, about 1.6 s.
                    if (i > clip.length / 3)
                        Thread.sleep (120);
                }
                if (!cutShort)
                    out.close ();
            }
            catch (Exception e) {}
            exchange.close ();
        });
        // A thread pool lets the HEAD and GET requests be served at the same time.
        server.setExecutor (Executors.newCachedThreadPool ());
        server.start ();
        return "http://127.0.0.1:" + server.getAddress ().getPort () + "/clip.ts";
    }

    @After
    public void stopServer ()
    {
        // Runs even when a test fails, freeing the port and the server threads.
        if (server != null)
            server.stop (0);
    }

    @Test
    public void httpLengthReachesNativeSideAndBufferingIsReported () throws Exception
    {
        Media media = new Media (serve (false));
        media.player.start ();
        assertNotNull (media.await (StartEvent.class));
        Thread.sleep (800);
        // The download is still going, and the clip's own duration is not known yet: the estimate
        // comes from the Content-Length that HEAD gave.
        double estimate = media.player.getDuration ().getSeconds ();
        assertEquals ("10904", headLength);
        assertTrue ("estimated duration " + estimate, estimate > 0.8 && estimate < 4);
        assertTrue (media.count (CachingControlEvent.class) > 0);
        assertNotNull (media.await (EndOfMediaEvent.class));
        media.player.close ();
    }

    @Test
    public void streamCutShortStopsWithMediaCorruptedEvent () throws Exception
    {
        Media media = new Media (serve (true));
        media.player.start ();
        // The longer wait allows the slowed download to run out first.
        assertNotNull (media.await (MediaCorruptedEvent.class, 1, 15000));
        assertNotNull (media.await (StopByRequestEvent.class));
        assertEquals (Controller.Prefetched, media.player.getState ());
        media.player.close ();
    }

    @Test
    public void udpTransportStreamPlays () throws Exception
    {
        int port;
        // A throwaway socket finds a free port and is closed again so the player can bind it.
        try (DatagramSocket probe = new DatagramSocket (0, InetAddress.getLoopbackAddress ()))
        {
            port = probe.getLocalPort ();
        }
        Media media = new Media ("udp://127.0.0.1:" + port);
        // The player starts before any datagram is sent, so it must wait for data.
        media.player.start ();
        assertNotNull (media.await (StartEvent.class));
        byte[] clip = Files.readAllBytes (Paths.get ("src/test/resources/clip.ts"));
        try (DatagramSocket socket = new DatagramSocket ())
        {
            for (int i = 0; i < clip.length; i += 1316)
            {
                socket.send (new DatagramPacket (clip, i, Math.min (1316, clip.length - i),
                                                 InetAddress.getLoopbackAddress (), port));
                // The clip goes out as datagrams of up to 1316 bytes, 200 ms apart. A width of 64
                // in the SizeChangeEvent shows that the stream was decoded.
                Thread.sleep (200);
            }
        }
        SizeChangeEvent size = media.await (SizeChangeEvent.class);
        assertNotNull (size);
        assertEquals (64, size.getWidth ());
        assertTrue (media.seconds () > 0.5);
        media.player.close ();
    }
}
