/*
 * Ties a GStreamer video overlay to an AWT component by forwarding every size, position and bounds
 * request straight to nativeSetVideoBounds, with the coordinates used exactly as given, and then
 * applying them to the AWT component. getSize and getPreferredSize are overridden to report the
 * native current and original video sizes, so layout code sees the video's dimensions rather than
 * the component's own. No painting is done here.
 */
package media.content.unknown;

import com.sun.media.Log;
import com.sun.media.renderer.video.VideoComponent;

public class GSTVideoComponentFX extends java.awt.Component
   implements VideoComponent {

   private static Log log = Log.create();

   Handler engine;



	/* Getting the size of the video, packed as (width << 16) | height. */
   public static native int nativeGetVideoSize(int handle);
   public static native int nativeGetOriginalVideoSize(int handle);

   /* Positioning the video within the overlay buffer. */
   public static native void nativeSetVideoBounds(int handle, int x, int y, int w, int h);

   /**
    * Only stores the engine; unlike the AWT variant, nothing is logged at construction.
    */
   public GSTVideoComponentFX (Handler e) {
      engine = e;
   }

   public void setSize (int w, int h) {
      videoSetSize(w, h);
   }

   public void videoSetSize (int w, int h) {
      log.log(2, "(" + Integer.toHexString(engine.handle) + ")" + w + "x" + h);

      // The AWT location relative to the parent is sent as-is, with no conversion to screen
      // coordinates.
      java.awt.Point p = getLocation();
      nativeSetVideoBounds (engine.handle, p.x, p.y, w, h);
      super.setSize(w, h);
      getBounds();
   }

   public void videoSetPosition (int x, int y) {
      log.log(2, "(" + Integer.toHexString(engine.handle) + ")" + x + "," + y);

      // This calls the overridden getSize, so the width and height come from the native video size
      // rather than the AWT bounds.
      java.awt.Dimension d = getSize();
      nativeSetVideoBounds (engine.handle, x, y, d.width, d.height);
      super.setLocation (x, y);
      getBounds();
   }

   public void videoSetBounds (int x, int y, int w, int h) {
      log.log(2, "(" + Integer.toHexString(engine.handle) + ")" + w + "x" + h + "@" + x + "," + y);

      nativeSetVideoBounds (engine.handle, x, y, w, h);
      super.setBounds(x, y, w, h);
      getBounds();
   }

   /* Get original video size. */
   public java.awt.Dimension videoGetPreferredSize() {
      log.log(2, "(" + Integer.toHexString(engine.handle) + ")");
      java.awt.Dimension p;
      // Same packing as getSize: width in the high 16 bits, height in the low 16; zero yields 0x0.
      int packedSize = nativeGetOriginalVideoSize(engine.handle);
      if (packedSize == 0)
         p = new java.awt.Dimension(0, 0);
      else {
         p = new java.awt.Dimension ((packedSize >>> 16), (packedSize & 0xffff));
      }
      log.log(2, "preferred size=" + p);
      return p;
   }

   public java.awt.Dimension getPreferredSize() {
      return videoGetPreferredSize();
   }

   /* Get the actual size of the video. */
   public java.awt.Dimension getSize() {
      java.awt.Dimension p;
      // There is no zero check; a zero result decodes to 0x0.
      int packedSize = nativeGetVideoSize(engine.handle);
      p = new java.awt.Dimension ((packedSize >>> 16), (packedSize & 0xffff));
      log.log(2, "(" + Integer.toHexString(engine.handle) + ") actual size=" + p);
      return p;
   }

   public void setLocation (java.awt.Point p) {
      videoSetPosition(p.x, p.y);
   }

   public void setBounds (java.awt.Rectangle r) {
      videoSetBounds(r.x, r.y, r.width, r.height);
   }

   public void setSize (java.awt.Dimension d) {
      videoSetSize (d.width, d.height);
   }

   /**
    * Visibility requests are only logged, never passed to native code.
    */
   public void videoSetVisible (boolean v) {
      log.log(1, "(" + Integer.toHexString(engine.handle) + "), ignoring");
   }

}
