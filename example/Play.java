/*
 * Runs one locator through the media.content.unknown Handler the way a host would. The handler is
 * built by reflection from a package name, given a DataSource made by Manager, and realized while
 * main waits on the player's monitor. Its controller listener prints every event, wakes main on
 * realize, and closes the player and exits on end of media (status 0) or a controller error
 * (status 1). When the frame size has a width above zero, the visual component is shown in a
 * Frame. Each frame handed over by the renderer listener is copied into an image and painted, and
 * then playback starts.
 */
import com.sun.media.sjmc.control.VideoDataBuffer;
import com.sun.media.sjmc.control.VideoRenderControl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import javax.media.ControllerErrorEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.protocol.DataSource;

/**
 * Does the host's part for one locator: loads the content handler by the media. prefix rule, hands it
 * a DataSource, prints its events, shows its video in a Frame, plays to the end and exits.
 */
public class Play
{
    public static void main (String[] args) throws Exception
    {
        String content = "unknown";
        Player player = (Player)Class.forName ("media.content." + content + ".Handler").getDeclaredConstructor ().newInstance ();
        DataSource source = Manager.createDataSource (new MediaLocator (args[0]));
        player.setSource (source);
        player.addControllerListener (event -> {
            System.out.println (event);
            if (event instanceof RealizeCompleteEvent)
                synchronized (player) { player.notifyAll (); }
            if (event instanceof EndOfMediaEvent || event instanceof ControllerErrorEvent)
            {
                player.close ();
                System.exit (event instanceof EndOfMediaEvent ? 0 : 1);
            }
        });
        // realize is called while this thread holds the monitor, so the listener's notifyAll,
        // which takes the same monitor, cannot run on another thread before main is waiting. The
        // state check in the loop also covers an event delivered on this thread and spurious
        // wakeups.
        synchronized (player)
        {
            player.realize ();
            while (player.getState () < Player.Realized)
                player.wait ();
        }

        Component video = player.getVisualComponent ();
        VideoRenderControl render = (VideoRenderControl)player;
        // A width of zero means there is no picture, so no window is opened and the player runs
        // until the listener above exits the process.
        if (render.getFrameSize ().width > 0)
        {
            Frame frame = new Frame (args[0]);
            video.setPreferredSize (render.getFrameSize ());
            frame.add (video);
            frame.pack ();
            frame.setVisible (true);
            // The FX component hands the frames over; the host paints them.
            VideoDataBuffer data = new VideoDataBuffer ();
            render.addVideoRendererListener (event -> {
                render.getData (data);
                Graphics g = video.getGraphics ();
                // A frame is skipped if no buffer has arrived yet or the component is not yet
                // displayable, since getGraphics returns null then.
                if (data.getBuffer () == null || g == null)
                    return;
                BufferedImage image = new BufferedImage (data.getWidth (), data.getHeight (), BufferedImage.TYPE_INT_RGB);
                IntBuffer pixels = data.getBuffer ().getByteBuffer ().asIntBuffer ();
                // Rows lie getLineStride ints apart in the buffer, so pixel (x, y) is at y *
                // stride + x; with stride 32, x 16 and y 12 that is index 400.
                for (int y = 0; y < data.getHeight (); y++)
                    for (int x = 0; x < data.getWidth (); x++)
                        image.setRGB (x, y, pixels.get (y * data.getLineStride () + x));
                g.drawImage (image, 0, 0, video.getWidth (), video.getHeight (), null);
                // getGraphics creates a new context on each call, so it is released here after
                // drawing.
                g.dispose ();
            });
        }
        player.start ();
    }
}
