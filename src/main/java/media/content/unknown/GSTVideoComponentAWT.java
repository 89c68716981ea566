/*
 * Shows GStreamer video through an AWT component in one of two modes chosen by
 * Handler.componentBasedPaint: either the native side paints the video into the enclosing frame,
 * or the component is filled with transparent pixels so a separate video layer beneath shows
 * through. Every setLocation, setSize and setBounds overload funnels into
 * setBounds(int,int,int,int), which in the layer mode converts to screen coordinates and calls
 * videoSetBounds. videoSetBounds caches the bounds and forwards them to native code, and paint
 * compares the cache with the current screen position and size to re-send them only after a
 * change.
 */
package media.content.unknown;

import com.sun.media.Log;
import com.sun.media.renderer.video.VideoComponent;

import java.awt.Color;
import java.awt.Point;

public class GSTVideoComponentAWT extends java.awt.Component
        implements VideoComponent {

    private static Log log = Log.create();

    Handler engine;

    // For purposes of implementing alpha channel video punchout,
    // video location and size is tracked.
    private int nativeX = 0;
    /**
     * These hold the last bounds passed to nativeSetVideoBounds, in screen coordinates; paint
     * compares against them so the native layer is only repositioned when something changed.
     */
    private int nativeY = 0;
    private int nativeW = 0;
    private int nativeH = 0;
    private static final Color color_clear = new Color(0, 0, 0, 0);

    /*
     * Computes this component's location relative to its enclosing frame,
     * or (0, 0) if no visible frame is found.
     */
    private Point getLocationInFrame() {

        java.awt.Component comp = this;
        java.awt.Point location = new java.awt.Point(0, 0);
        java.awt.Point offset;

        // Each step adds the component's offset within its parent; for example, a component at
        // (10,5) inside a panel at (20,30) inside a frame ends at (30,35).
        while ((comp != null) && (comp.isVisible()) &&
               (!(comp instanceof java.awt.Frame))) {

            // Add the location relative to the parent
            offset = comp.getLocation();
            location.x += offset.x;
            location.y += offset.y;

            // Iterate upwards
            comp = comp.getParent();
        }

        // Reaching the top without finding a Frame, or stopping at an invisible component,
        // discards the partial sum rather than returning a wrong offset.
        if ((comp == null) || (!comp.isVisible()))
            location = new java.awt.Point(0, 0);

        return location;
    }

    /*
     * Getting the size of the video, packed as (width << 16) | height.
     */
    public static native int nativeGetVideoSize (int handle);
    public static native int nativeGetOriginalVideoSize (int handle);

    /*
     * Positioning the video within the overlay buffer.
     */
    public static native void nativeSetVideoBounds (int handle, int x, int y, int w, int h);

    /**
     * Only stores the engine; no native call happens until a size, position or paint request
     * arrives.
     */
    public GSTVideoComponentAWT(Handler engine) {

        log.log(1,"(" + Integer.toHexString(engine.handle) + ")");                                
        this.engine = engine;        
    }

    /**
     * The current on-screen position is kept and only the size changes; when the component is not
     * showing, getLocationOnScreen throws and (0,0) is used instead.
     */
    public void videoSetSize(int w, int h) {

        java.awt.Point p;
        if (log.level >= 3) {
            log.log(3,"(" + Integer.toHexString(engine.handle) + ")"
                                   + w + "x" + h);
        }

        try {
            p = getLocationOnScreen();
        } catch (java.awt.IllegalComponentStateException ex) {
            p = new java.awt.Point(0, 0);
        }
        videoSetBounds(p.x, p.y, w, h);
    }

    /**
     * The size comes from the component's AWT size, not from the last size sent to native; x and y
     * are passed through unchanged as screen coordinates.
     */
    public void videoSetPosition(int x, int y) {

        if (log.level >= 3) {
            log.log(3,"(" + Integer.toHexString(engine.handle) + ")"                                
                                + x + "," + y);
        }

        java.awt.Dimension d = getSize();
        videoSetBounds (x, y, d.width, d.height);
    }

    /**
     * Every native repositioning in this class goes through here, so the cached fields always
     * match what native code last received.
     */
    public void videoSetBounds(int x, int y, int w, int h) {

        nativeX = x;
        nativeY = y;
        nativeW = w;
        nativeH = h;
        if (log.level >= 3) {
            log.log(3,"(" + Integer.toHexString(engine.handle)
                               + ") Positioning video on video layer at " +
                               nativeW + "x" + nativeH + "@" + nativeX + "," +
                               nativeY + ")");
        }

        nativeSetVideoBounds (engine.handle, nativeX, nativeY, nativeW, nativeH);
    }

    /**
     * Visibility is never forwarded to native code; only the log records the request.
     */
    public void videoSetVisible(boolean visible) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           "), ignoring");
    }

    /*
     * Get original video size.
     */
    public java.awt.Dimension videoGetPreferredSize() {

        log.log(2,"(" + Integer.toHexString(engine.handle) + ")");
        java.awt.Dimension p;
        // The high 16 bits hold the width and the low 16 bits the height, so 0x028001E0 gives
        // 640x480; the unsigned shift keeps the width from going negative, and zero means no size
        // is available and yields 0x0.
        int packedSize = nativeGetOriginalVideoSize (engine.handle);
        if (packedSize == 0)
            p = new java.awt.Dimension(0, 0);
        else {
            p = new java.awt.Dimension((packedSize >>> 16), (packedSize & 0xFFFF));
        }
        log.log(2,"preferred size=" + p);
        return p;
    }

    /*
     * Uses the component's size when painting is component based,
     * otherwise the original video size.
     */
    public java.awt.Dimension getPreferredSize() {

        // In component-based mode the normal AWT layout size is used, since native code paints
        // into whatever area the component occupies.
        if (Handler.componentBasedPaint == true)
            return super.getPreferredSize();
        else
           return videoGetPreferredSize();
    }

    /*
     * Uses the component's size when painting is component based,
     * otherwise the actual video size.
     */
    public java.awt.Dimension getVideoSize() {

        if (Handler.componentBasedPaint == true)
            return super.getSize();
        else {
            java.awt.Dimension p;
            // Decoded the same way as the preferred size; a zero result simply becomes 0x0 here.
            int packedSize = nativeGetVideoSize (engine.handle);
            p = new java.awt.Dimension((packedSize >>> 16), (packedSize & 0xFFFF));
            log.log(2,"(" + Integer.toHexString(engine.handle) +
                               ") actual size=" + p);
            return p;
        }
    }

    /**
     * Routed through setBounds so that moving the component also moves the native video.
     */
    public void setLocation(int x, int y) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + x + "," + y);
        setBounds(x, y, getWidth(), getHeight());
    }

    public void setLocation(java.awt.Point p) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + p.x + "," + p.y);
        setBounds(p.x, p.y, getWidth(), getHeight());
    }

    /**
     * super.setBounds must run first, so that getLocationOnScreen below already reflects the new x
     * and y.
     */
    public void setBounds(int x, int y, int w, int h) {

        java.awt.Point p;

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + w + "x" + h + "@" + x + "," + y);

        // always the super method
        super.setBounds(x, y, w, h);

        // only when painting is not component based
        if (Handler.componentBasedPaint == false) {
            try {
                p = getLocationOnScreen();
            } catch (java.awt.IllegalComponentStateException ex) {
                p = new java.awt.Point(0, 0);
            }
            videoSetBounds(p.x, p.y, w, h);
        }
    }

    public void setBounds(java.awt.Rectangle r) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + r.width + "x" + r.height + "@" + r.x +
                           "," + r.y);
        setBounds(r.x, r.y, r.width, r.height);
    }

    public void setSize(java.awt.Dimension d) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + d.width + "x" + d.height);
        // The current position is kept and only the size changes; the call goes through setBounds
        // so the native video follows.
        setBounds(getX(), getY(), d.width, d.height);
    }

    public void setSize(int w, int h) {

        log.log(2,"(handle:" + Integer.toHexString(engine.handle) +
                           ") " + w + "x" + h);
        setBounds(getX(), getY(), w, h);
    }

    /* OVERRIDDEN */
    public void paint(java.awt.Graphics g) {

        if (log.level >= 3) {
            log.log(3,"(handle:"
                               + Integer.toHexString(engine.handle) + ") g="+ g);
        }
        java.awt.Dimension d = getSize();
        java.awt.Point p;
        java.awt.Rectangle r = g.getClipBounds();

        // Repaints whose clip is one pixel or less in either direction are skipped entirely.
        if ((r.width <= 1) || (r.height <= 1))
            return;

        if (Handler.componentBasedPaint == true) {
            // Frame-relative coordinates are used here because the native paint draws into the
            // frame; the whole component size and the clip rectangle are both passed so only the
            // damaged part needs redrawing.
            p = getLocationInFrame();
            if (log.level >= 3) {
                log.log(3,"(" + Integer.toHexString(engine.handle)
                                       + ") Calling native paint to screen coords " +
                                       d.width + "x" + d.height + "@" + p.x + "," + p.y +
                                       ", clip=" + r);
            }

            // Native paint call to the frame
            Handler.nativePaintFrame (engine.handle, p.x, p.y, d.width,
                                         d.height, r.x, r.y, r.width, r.height);
        } else {
            // Layer mode: the SRC composite makes the fill replace the destination pixels, alpha
            // included, so a zero-alpha fill really clears the area; under the default SRC_OVER
            // rule a fully transparent fill would leave the pixels unchanged. After clearing, the
            // video layer is repositioned only if the screen position or size differs from the
            // cached bounds, for example after the window was dragged.
            try {
                p = getLocationOnScreen();
            } catch (java.awt.IllegalComponentStateException ex) {
                p = new java.awt.Point(0, 0);
            }

            if (log.level >= 3) {
                log.log(3,"(" + Integer.toHexString(engine.handle)
                                   + ") Punching video revealing hole at " +
                                   d.width + "x" + d.height + "@" + 0 + "," + 0 +
                                   " (locationOnScreen=" + p + ")");
            }

            // Punchout: fill the component with transparent pixels so the
            // video layer beneath shows through.
            ((java.awt.Graphics2D) g).setComposite(java.awt.AlphaComposite.
                                                   getInstance(java.awt.AlphaComposite.SRC));
            ((java.awt.Graphics2D) g).setColor(color_clear);

            ((java.awt.Graphics2D) g).setColor(new java.awt.Color(255, 255, 0,
                                                                  0));
            ((java.awt.Graphics2D) g).fillRect(0, 0, d.width, d.height);

            // Set video position on video overlay as needed
            if ((nativeX != p.x) || (nativeY != p.y) ||
                (nativeW != d.width) || (nativeH != d.height))
                videoSetBounds (p.x, p.y, d.width, d.height);
        }

        if (log.level >= 3)
            log.log(3,"(handle:" + Integer.toHexString(engine.handle)
                               + ") FINISHED");
    }
}
