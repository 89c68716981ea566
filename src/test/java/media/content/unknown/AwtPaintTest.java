package media.content.unknown;

import org.junit.BeforeClass;

/** The same check with component paint: the native paint draws each frame into the component's Frame. */
public class AwtPaintTest extends AwtLayerTest
{
    @BeforeClass
    public static void chooseComponentPaint ()
    {
        System.setProperty ("jmf.gstreamer.componentbasedpaint", "true");
    }
}
