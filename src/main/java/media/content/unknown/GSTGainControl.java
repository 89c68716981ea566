package media.content.unknown;

import com.sun.media.Log;
import com.sun.media.controls.GainControlAdapter;

/**
 * A part of the JMF implementation for the GSTPlayer object.
 * Provides setting and getting for volume (level).
 *
 * Mute is handled here in this java layer.
 *
 * When Sound goes off, we drop the volume level to 0.
 * When Sound comes on, we bring the volume back up to level.
 */

public class GSTGainControl extends GainControlAdapter {

   private static Log log = Log.create();

   private Handler engine;

   public static native float nativeGetLevel(int handle);

   public static native int nativeSetLevel(int handle, float level);

   /**
    * Calls super.setLevel directly because the overridden setLevel reads engine, which is only
    * assigned after this line.
    */
   public GSTGainControl(Handler e) {

      log.log(1, "(" + Integer.toHexString(e.handle) + ")");

      // Retrieve initial level of the loaded GStreamer pipeline.
      super.setLevel(nativeGetLevel(e.handle));

      // Save reference to the engine.
      engine = e;
   }

   /**
    * Muting leaves the stored level unchanged and sends 0 to the native side. Unmuting sends the
    * stored level again.
    */
   public void setMute(boolean value) {
      log.log(1,
              "(" + Integer.toHexString(engine.handle) + "), mute=" + value);
      super.setMute(value);

      // If the volume is muted, set the native volume to 0.
      if (value)
         nativeSetLevel(engine.handle, 0.0f);
      else {
         // If the volume is unmuted, set the volume level to
         // the level that was saved.
         nativeSetLevel(engine.handle, getLevel());
      }
   }

   public float setLevel(float level) {
      log.log(1, "(" + Integer.toHexString(engine.handle) + "), level="
                     + level);
      // The value returned by the superclass is the one sent natively and returned. While muted it
      // is only stored, and it reaches the pipeline on unmute.
      level = super.setLevel(level);

      // If volume isn't muted, then set the native volume
      // to the level that was set.
      if (!getMute())
         nativeSetLevel(engine.handle, level);
      return level;
   }
}
