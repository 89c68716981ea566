/*
 * Wraps a native GStreamer playback engine as a JMF Player that also serves as a video render
 * control. setSource creates a native handle and sends it codec hints picked from the locator.
 * doRealize then opens the locator, registers the handle in the static engines map and starts a
 * thread that runs the native main loop. Static callbacks from native code find the player through
 * that map and turn engine notices into controller events, frame listener calls and repaints. The
 * static playerList tracks live instances for the shutdown hook and the optional single-instance
 * limit, and doClose releases the handle and both registrations.
 */
package media.content.unknown;

import com.sun.media.BasicController;
import com.sun.media.Log;
import com.sun.media.MediaCorruptedEvent;
import com.sun.media.SizeChangeEvent;
import com.sun.media.format.MediaFormat;
import com.sun.media.nio.Buffer;
import com.sun.media.renderer.video.VideoComponent;
import com.sun.media.sjmc.control.VideoDataBuffer;
import com.sun.media.sjmc.control.VideoRenderControl;
import com.sun.media.sjmc.event.VideoRendererEvent;
import com.sun.media.sjmc.event.VideoRendererListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.CachingControlEvent;
import javax.media.ClockStartedError;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.MediaTimeSetEvent;
import javax.media.NotRealizedError;
import javax.media.Player;
import javax.media.RateChangeEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;

/**
 * Lifecycle states and event delivery come from BasicController; the do* methods and the native
 * calls supply the engine-specific work.
 */
public class Handler extends BasicController implements Player, VideoRenderControl
{
    private static Log       log         = Log.create ();
    /**
     * Counts frames reported through videoFrameUpdated; each VideoRendererEvent carries the value
     * before that frame's increment, so the first frame is numbered 0.
     */
    private int              frameNumber = 0;
    /**
     * Native engine handle from nativeCreate; 0 means no usable engine, and it is reset to 0 when
     * opening fails and on close.
     */
    int                      handle      = 0;
    /**
     * Non-null only from registration in doRealize until doClose; getMediaNanoseconds asks the
     * engine for the time only while this is set.
     */
    Integer                  handleKey   = null;
    /**
     * Written by the helper thread that doRealize starts for http locators, so it can change after
     * doRealize has returned.
     */
    int                      httpContentLength = 0;
    /**
     * Every constructed Handler that has not yet been closed or taken by the shutdown hook; its
     * monitor also guards the shutdown flag.
     */
    private static ArrayList playerList = new ArrayList ();
    /**
     * Maps an Integer handle to its Handler so the static native callbacks can reach the right
     * instance.
     */
    private static Hashtable engines = new Hashtable ();
    Component                gstVisualComponent = null;
    /**
     * Slot 0 holds the gain control, created on the first getGainControl call on a realized player
     * with a handle.
     */
    protected Control        controls[]  = new Control[2];
    
    protected DataSource     source      = null;
    
    private Time             duration    = DURATION_UNKNOWN;
    
    /**
     * Last known media time in nanoseconds; getMediaTime maps -1 to DURATION_UNKNOWN.
     */
    private long             currentTimeNS = -1;
    /**
     * startTime and mediaTimeAtStart are recorded by syncStart and replayed in the StartEvent that
     * start sends when the player is already started.
     */
    private Time             startTime;
    private Time             mediaTimeAtStart;
    /**
     * Changed only by setRate, and only when the engine accepts the new rate.
     */
    private float            rate          = 1.0f;
    
    /**
     * When true, each reported frame triggers a repaint of the visual component.
     */
    public static boolean    componentBasedPaint = false;
    /**
     * Set when the component base is AWT; it suppresses listener dispatch in videoFrameUpdated but
     * not the repaint or the frame count.
     */
    private static boolean   disableFrameEvents  = false;
    /**
     * "AWT" selects the AWT video component; any other value, including the default, selects the
     * FX one.
     */
    private static String    componentBase = "FX";
    
    /**
     * Controllers slaved to this player by addController; doClose closes each of them.
     */
    protected Vector         controllerList = new Vector ();
    
    //------------------------------------------------------------
    // optional limit on the number of player instances
    static Object            lockNumPlayer = null;
    /**
     * -1 means no limit. A value of 1 turns on single-instance mode, which checkCreationPlayer and
     * addController act on; other positive values are stored but nothing shown here acts on them.
     */
    static int               maxPlayerInstances = -1;
    //-----------
    // set once the vm shutdown hook has run
    private static boolean   shutdown = false;
    //-----------
    private static final int AdjustNativeLog = 3;
    
    //------------------------------------------------------------
    // static initialization
    static
    {
        // The native logging level is set before nativeInit, and the frame and instance settings
        // are read afterwards.
        log.log (2, "GStreamer plugin: Attempting optional load " +
                        System.mapLibraryName ("gstplugin"));
        try
        {
            System.loadLibrary ("gstplugin");
            log.log (2, "GStreamer plugin: library loaded");
        }
        catch (UnsatisfiedLinkError e)
        {
            // A load failure is not fatal here, but the native calls just below then work only if
            // their methods are already linked; otherwise they throw UnsatisfiedLinkError during
            // class initialization.
            log.log(2, "GStreamer plugin: failed to load library, lets hope native code is romized!!!");
        }

        // The property value is shifted by 3: "1" gives native level 4, and an unset property or
        // disabled logging gives -1 + 3 = 2.
        nativeSetLoggingLevel (getLoggingLevel("log.native"));
        nativeInit ();
        
        // enable painting frames directly to the visual component
        componentBasedPaint = Boolean.valueOf (System.getProperty ("jmf.gstreamer.componentbasedpaint", "false")).booleanValue ();

        // allow configuration of AWT or FX based component support
        String componentBaseProperty = System.getProperty ("jmf.gstreamer.componentbase");
        if (componentBaseProperty != null) componentBase = componentBaseProperty;
        // With the AWT base, listeners get no frame events, so frame delivery happens only by
        // repainting the component.
        if (componentBase.equals("AWT"))
        {
            disableFrameEvents = true;
        }

        // add shutdown hook that closes all remaining players
        Runtime.getRuntime ().addShutdownHook( createShutdownHook () );
        
        lockNumPlayer = new Object();
        maxPlayerInstances = -1;

        // A non-numeric value leaves the limit at -1; "0" is raised to 1, so it also enables
        // single-instance mode.
        String maxInstancesProp = System.getProperty ("jmf.players.maxinstances");
        if (maxInstancesProp != null)
        {
            try { maxPlayerInstances = Integer.parseInt (maxInstancesProp); }
            catch (NumberFormatException nfe) {}
        
            if (maxPlayerInstances == 0)
                maxPlayerInstances = 1;
        }
        
        // Reset here so the hook's flag starts out false; constructors read it under the
        // playerList lock.
        shutdown = false;
        
    }

    //------------------------------------------------------------
    // vm shutdown hook implementation
    //------------------------------------------------------------
    private static Thread createShutdownHook ()
    {
        // Runs at JVM exit and closes every player still registered.
        return new Thread ("JMF-GSTPlugin-ShutdownThread")
        {
            public void run()
            {
                // Setting the flag and draining the list under one lock means a constructor racing
                // the hook either registers first and is closed, or sees the flag and throws.
                synchronized (playerList)
                {
                    shutdown = true;
                    
                    if (playerList.size() == 0)
                    {
                        log.log(0, "JMF-GSTPlugin-ShutdownThread: activated, but no players left to close");
                        return;
                    }

                    try
                    {
                        log.log(0, "JMF-GSTPlugin-ShutdownThread: activated, closing all players...");
                        Handler h = null;
                        // The loop ends when remove(0) on the now empty list throws
                        // IndexOutOfBoundsException, which the catch below absorbs; each player is
                        // taken off the list before close runs.
                        while ((h = (Handler)playerList.remove(0)) != null)
                        {
                            log.log(0, "auto closing player " + h);
                            h.close();
                        }
                    }
                    catch (IndexOutOfBoundsException ignore) {}
                }
            }
        };
    }

    /**
     * Returns a new component on each call, so callers store the result rather than call again.
     */
    public static Component getGSTVideoComponent (Handler p)
    {
        if (componentBase.equals("AWT"))
            return new GSTVideoComponentAWT (p);

        return new GSTVideoComponentFX (p);
    }
    
	//------------------------------------------------------------
	// native library encapsulation
	//------------------------------------------------------------
	public native static void		 nativeInit ();
	public native static boolean	 nativeIsRenderable ();
	public native static void 		 nativeSetLoggingLevel (int level);
	/**
	 * The code treats a 0 handle from nativeCreate and a 0 result from nativeOpen as failure, a 1
	 * from nativeSetRate as acceptance, -1 from nativeGetMediaTime as unknown, and only positive
	 * nativeGetDuration results as valid.
	 */
	public native static int         nativeCreate ();
	public native static int         nativeOpen (int handle, String locator);
	public native static void        nativeSetMediaFormat (int handle, MediaFormat mf);
	public native static int         nativeStart (int handle);
	public native static int         nativeStop (int handle);
	public native static int         nativeClose (int handle);
	public native static int         nativeSetRate (int handle, float rate, long mediaTime);
	public native static long        nativeGetDuration (int handle);
	public native static long        nativeGetMediaTime (int handle);
	public native static int 		 nativeSetMediaTime (int handle, long time);
	public native static int 		 nativeSetMediaBytesDuration (int handle, long size);
	/**
	 * These synchronized static methods lock the Handler class, the same monitor held by
	 * videoFrameUpdated and checkCreationPlayer, so frame fetches and painting never overlap those
	 * methods.
	 */
	public synchronized native static Buffer     nativeGetFrame (int handle);
	public synchronized native static int[] 	 nativeGetFrame_sRGB (int handle);
	public synchronized native static byte[] 	 nativeGetFrame_RGB (int handle);
	public synchronized native static void		 nativePaintFrame (int handle, int x, int y, 
																   int width, int height, 
																   int clipX, 
																   int clipY, 
																   int clipWidth, int clipHeight);
	public native static float		 nativeSetBalance (int handle, float balance);
	public native static void 		 nativeRunMainLoop (int handle);
	public native static void 		 nativeStopMainLoop (int handle);
	public native static void        nativeSetStartTime (int handle, long time);
	
	//------------------------------------------------------------
	// constructor
	//------------------------------------------------------------
	public Handler ()
    {
	    
	    // Each new player registers itself so the shutdown hook and the instance limit can find
	    // it; once shutdown has begun, construction fails with IllegalStateException.
	    synchronized (playerList)
	    {
		    if (shutdown)
		        throw new IllegalStateException ("vm is shutting down, refusing to create a player");
	    
    		if (playerList.contains (this))
    		{
    			log.log(0,"ERROR: new player already registered in playerList!");
    		}
    		else
    		{
    			log.log(0,"adding new player to playerList (" + this + ")");
    			playerList.add (this);
    		}
		}
    }
	
    //------------------------------------------------------------
	// implement Controller and Player Interfaces
	//------------------------------------------------------------
    public void addController (Controller newController) throws IncompatibleTimeBaseException
    {
    	// Slaves another controller to this player. This player must be realized but not started,
    	// and the new controller must be realized too.
    	log.log(1, "(" + Integer.toHexString (handle) + ")");
        
        int state = getState ();
        
        if (state == Started)
        {
            throwError (new ClockStartedError ("Cannot add controller to a started player"));
        }
        
        if (state == Unrealized || state == Realizing)
        {
            throwError (new NotRealizedError ("A Controller cannot be added to an Unrealized Player"));
        }
                
        // A null controller or this player itself is silently ignored, as is a controller already
        // in the list.
        if (newController == null || newController == this)
            return;
        
        int newControllerState = newController.getState ();
        
        if (newControllerState == Unrealized || newControllerState == Realizing)
        {
            throwError (new NotRealizedError ("An Unrealized Controller cannot be added to a Player"));
        }
        
        if (controllerList.contains (newController))
        {
            return;
        }
        
        // When both this player and the new controller hold prefetched resources, this player
        // releases its own, and in single-instance mode the new controller releases its as well.
        if (state == Prefetched && (newControllerState == Prefetching || newControllerState == Prefetched))
        {
            deallocate ();
            
            if (maxPlayerInstances == 1)
            {
                newController.deallocate ();
            }
        }
        
        manageController (newController);
        
        // Copies time base, media time and stop time onto the new controller. If it cannot match
        // the current rate, for example it returns 0.5 when asked for 2.0, this player falls back
        // to 1.0.
        newController.setTimeBase (getTimeBase ());
        newController.setMediaTime (getMediaTime ());
        newController.setStopTime (getStopTime ());
        if (newController.setRate (getRate ()) != getRate ())
        {
            setRate (1.0f);
        }
    }

    //------------------------------------------------------------
    // protected Controller functions
    //------------------------------------------------------------
    protected final void manageController (Controller newController)
    {
        log.log(1, "(" + Integer.toHexString (handle) + ")");
        manageController (newController, false);
    }

    /**
     * Adds the controller at most once and refreshes the duration, which may send a
     * DurationUpdateEvent; the boolean argument has no effect in this code.
     */
    protected final void manageController (Controller newController, boolean fManageTimeBase)
    {
        log.log(1, "(" + Integer.toHexString (handle) + ")");
        if (newController != null && !controllerList.contains (newController))
        {
            controllerList.addElement (newController);
        }
        updateDuration ();
    }

    /**
     * Requires a realized, unstarted player; null or unknown controllers are ignored.
     */
    public void removeController (Controller controller)
    {
        log.log(1, "(" + Integer.toHexString (handle) + ")");
        
        int state = getState();
        
        log.log(1, "removeController and state is " + state);
        
        if (state < Realized)
        {
        	throwError (new NotRealizedError ("Cannot remove controller from a unrealized player"));
        }
        
        if (state == Started)
        {
            throwError (new ClockStartedError ("Cannot remove controller from a started player"));
        }
        
		if (controller == null)
		    return;
        
        if (controllerList.contains (controller))
        {
            controllerList.removeElement (controller);
            // The duration is refreshed before the controller is detached from the shared time
            // base.
            updateDuration ();
            try {
            	// The detached controller reverts to whatever its own setTimeBase(null) does; an
            	// IncompatibleTimeBaseException here is dropped.
            	controller.setTimeBase (null);
            } catch (IncompatibleTimeBaseException tbe) {
            	// ignored
            }
        }
    }

    /**
     * No control panel is offered: once realized this returns null, and before that it throws
     * NotRealizedError.
     */
    public Component getControlPanelComponent ()
    {
        log.log(1, "(" + Integer.toHexString (handle) + ")");
        if (getState () < Realized)
        {
            throwError (new NotRealizedError ("Cannot get Control Panel Component on an unrealized player"));
        }
        
        return null;
    }

    //------------------------------------------------------------
    // private utility method
    //------------------------------------------------------------
    private static int getLoggingLevel (String propertyName)
    {
    	// Returns the property value plus AdjustNativeLog; without logging, or with a bad value,
    	// the result is -1 + 3 = 2.
    	int level = -1;
    	if (Log.isEnabled) {
    		String levelStr = System.getProperty (propertyName, String.valueOf (level));  
    		try {
    			level = Integer.parseInt (levelStr.trim()); 
    		} catch (Exception e) {
    			System.out.println ("Illegal log.native value in log.properties. Please provide a numeric value in range -3 to 4");
    		}
    	}
    	return level +AdjustNativeLog;
    }
    
    //------------------------------------------------------------
    // callbacks from native code
    //------------------------------------------------------------
    public static void sendEndOfMedia (int handle)
    {
        log.log(1);
        Handler player = getPlayer (handle);
        if (player != null)
        {
            Time mediaTime = player.getDuration ();
            if (mediaTime == Controller.DURATION_UNKNOWN)
                mediaTime = player.getMediaTime ();
            player.sendEvent (new EndOfMediaEvent (player, 
                                                   Started, 
                                                   Prefetched, 
                                                   player.getTargetState (), 
                                                   mediaTime));
            player.stop ();
        }
    }
    
    /**
     * The player is stopped before the corruption event goes out, so listeners see the stop first.
     */
    public static void sendCorruptionDetected (int handle)
    {
        log.log (1);
        Handler player = getPlayer (handle);
        log.log(1,"player " + player);
        if (player != null)
        {
            player.stop ();
            player.sendEvent (new MediaCorruptedEvent (player,"Corrupted Media"));
        }
    }

    /**
     * Forwards the engine's percentage as the progress value of a CachingControlEvent that has no
     * caching control attached.
     */
    public static void sendBufferProgress (int handle, long percentage)
    {
        log.log (1);
        Handler player = getPlayer (handle);
        if (player != null)
        {
        	player.sendEvent (new CachingControlEvent (player, null, percentage));
        }
    }

    /**
     * The engine's new frame size reaches listeners with a fixed scale of 1.0.
     */
    public static void sendSizeChange (int handle, int width, int height)
    {
        log.log (1);
        Handler player = getPlayer (handle);
        if (player != null)
        {
            player.sendEvent (new SizeChangeEvent (player, width, height, 1.0f));
        }
    }

    //------------------------------------------------------------
    // video frame callback from native code
    //------------------------------------------------------------
    public static synchronized void videoFrameUpdated (int handle)
    {
	    log.log(2, "(handle:" + Integer.toHexString (handle) + ") calling registered listeners");

	    Handler player = getPlayer (handle);

	    if (!disableFrameEvents)
	    {
		    log.log(2, "(handle:" + Integer.toHexString (handle) + ") calling registered listeners");

		    if (player != null)
	        {
		        // propagate event to any registered listeners
		        synchronized (player.videoUpdateListeners)
		        {
			        Iterator i = player.videoUpdateListeners.iterator ();
			        // The event is built only when at least one listener is present, and that
			        // single event is shared by all of them.
			        if (i.hasNext ())
			        {
    			    	// Converts nanoseconds to seconds, e.g. 1500000000 becomes 1.5.
    			    	double timestamp = (double)nativeGetMediaTime (player.handle) / 1000000000;
    			    	VideoRendererEvent event = new VideoRendererEvent (timestamp, 
    			    	                                                   "new video frame", 
    			    	                                                   player, 
    			    	                                                   player.frameNumber);
    			        while (i.hasNext ())
    			        {
    			            VideoRendererListener l = (VideoRendererListener)i.next (); 
    		        	    log.log(2, "dispatching event to listener " + l);
        			        l.videoFrameUpdated (event);
                        }
		            }
		        }
	        }
	    }

	    // Both the repaint and the frame count need a registered player, so an unknown handle
	    // stops here after getPlayer has logged it.
	    if (player == null)
	        return;

	    // The repaint only queues an AWT paint request; the component presumably draws the current
	    // frame when that request is processed.
	    if (componentBasedPaint && player.gstVisualComponent != null)
	    {
		    log.log(2, "(handle:" + Integer.toHexString (handle) + ")" +
						  " painting frame directly to component " + player.gstVisualComponent +
						  " (isVisible:" + player.gstVisualComponent.isVisible() +
						  " isDisplayable:" + player.gstVisualComponent.isDisplayable() +
						  " isShowing:" + player.gstVisualComponent.isShowing() +
						  " parent:" + player.gstVisualComponent.getParent() + ")");
		    player.gstVisualComponent.repaint();
	    }

        // Incremented after the listeners have run, so the event above carries the number of the
        // frame just reported.
        player.frameNumber++;
		log.log(2, "(handle:" + Integer.toHexString (handle) + ")" + 
		                      " incremented frame counter to " + player.frameNumber);
    }

    //------------------------------------------------------------
    // implement Player interface
    //------------------------------------------------------------
    public void setSource (DataSource source) throws IOException, IncompatibleSourceException
    {
        log.log(1);
        this.source = source;
        source.disconnect ();
        
        try
        {
            String path =  source.getLocator ().toString ();
            String lcPath =  path.toLowerCase (); 
            
            log.log(1,"path is " + path + " source " + source);
            handle = nativeCreate ();
            log.log(1,"nativeCreate returned handle (" + 
                      Integer.toHexString (handle) + ")");
            
            // A zero handle jumps to the catch below and becomes IncompatibleSourceException.
            if (handle == 0)
                throw new Exception ();
                
            // derive media format hints from the locator
            MediaFormat mf = new MediaFormat ();
            
            if (lcPath.endsWith (".mp4"))
            {
            	log.log(1,"Forcing media format to mp4(h.264+aac)");
                mf.video_codec = 27;
                mf.audio_codec = 15;
            }
            else if (lcPath.endsWith (".flv"))
            {
            	log.log(1,"***HACK***flv format but still forcing media format to mp4");
                mf.video_codec = 27;
                mf.audio_codec = 15;
            }
            else if (lcPath.endsWith (".mpg") ||
                    lcPath.endsWith (".ts"))
            {
            	log.log(1,"Forcing media format to mpg(mpeg2v+aac)");
                mf.video_codec = 2;
                mf.audio_codec = 15;
            }
            else if (lcPath.startsWith ("udp"))
            {
                log.log(1,"Forcing media format to mpg(mpeg2v+aac)");
                mf.video_codec = 2;
                mf.audio_codec = 15;
            }
            else if (lcPath.endsWith (".mpa") ||
                     lcPath.endsWith (".mp2") ||
                     lcPath.endsWith (".mp3"))
            {
                log.log(1,"Forcing media format to audio only mpeg");
                mf.audio_codec = 3;
            }
            else if (lcPath.endsWith (".aac"))
            {
                log.log(1,"Forcing media format to audio only aac");
                mf.audio_codec = 15;
            }
            else if (lcPath.endsWith (".m4a"))
            {
                log.log(1,"Forcing media format to audio only mpeg4");
                mf.audio_codec = 15;
            }
            else if (lcPath.endsWith (".wav"))
            {
                log.log(1,"Forcing media format to audio only wav");
                mf.audio_codec = 3;
            }
            else {
                // Locators with none of the listed endings and no udp prefix are rejected here.
                throw new Exception ();
            }

    		log.log(1,"Supplying media format hints:\n" + mf);
            
            nativeSetMediaFormat (handle, mf);
        }
        catch (Exception e)
        {
            throw new IncompatibleSourceException ();
        }
    }

	/**
	 * No statistics are collected; the body is empty.
	 */
	public void updateStats ()
	{
		
	}
	
    //------------------------------------------------------------
	// callback convenience methods - get player for handle
	//------------------------------------------------------------
	static Handler getPlayer (int handle)
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        Handler player = (Handler)engines.get (new Integer (handle));
  	    if (player == null)
        {
            System.out.println ("Handler.getPlayer: ERROR: handle " + 
                                Integer.toHexString (handle) + 
                                " has no associated player");
            return null;
        }
        else
        {
            return player;
        }
    }
	
	/**
	 * Requires a realized player and creates the gain control once. Without a handle slot 0 stays
	 * empty, so the result is null.
	 */
	public GainControl getGainControl ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ") " + controls + ", " + handle);
        
        if (getState () < Realized)
        {
            throwError (new NotRealizedError ("Cannot get gain control on an unrealized player"));
        }
        
        if (handle != 0 && controls[0] == null)
            controls[0] = new GSTGainControl (this);
        
        return (GainControl) controls[0];
	}

	//------------------------------------------------------------
    // implement Controller interface
    //------------------------------------------------------------
	public Control getControl (String controlType)
    {
        log.log(1,"(" + Integer.toHexString (handle) + ") " + controls + ", " + handle);
        
        if (controlType.startsWith ("StartTime"))
        {
        	try
        	{
        		// Index 9 is the length of "StartTime", so the number starts right after the
        		// prefix.
        		long start = Long.parseLong (controlType.substring (9)); 
        		nativeSetStartTime (handle, start);
        	}
        	catch (NumberFormatException e)
        	{
        		System.out.println ("setStartTime: " + controlType.substring (9));
        		e.printStackTrace ();
        	}
        }
        else if (controlType.startsWith ("Balance"))
        {
        	try
        	{
        		// Index 7 is the length of "Balance".
        		float balance = Float.parseFloat (controlType.substring (7)); 
        		nativeSetBalance (handle, balance);
        	}
        	catch (NumberFormatException e)
        	{
        		System.out.println ("setBalance: " + controlType.substring (7));
        		e.printStackTrace ();
        	}
        }
        
        return null;
    }

    /**
     * Each call builds a fresh component and replaces gstVisualComponent, which is the component
     * repainted per frame and sized in getNativeData.
     */
    public Component getVisualComponent ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");
        if (getState () < Realized)
        {
            throwError (new NotRealizedError ("Cannot get Visual Component on an unrealized player"));
        }
        
        gstVisualComponent = getGSTVideoComponent (this);
        log.log(1,"(" + Integer.toHexString (handle) + ") returning " + gstVisualComponent);
        
        return gstVisualComponent;
    }

    /**
     * The -1 marker becomes DURATION_UNKNOWN; every other value is wrapped as nanoseconds.
     */
    public Time getMediaTime ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        long time = getMediaNanoseconds ();
        if (time == -1)
            return DURATION_UNKNOWN;
        else
            return new Time (time);
    }

    /**
     * Before registration nativeTimeNS stays 0, so the result is 0 rather than -1. A native -1
     * keeps the last known value; for example, after setMediaTime of 2 s it returns 2000000000.
     */
    public long getMediaNanoseconds ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        long nativeTimeNS = 0;
        if (handleKey != null)
        {
            nativeTimeNS = nativeGetMediaTime (handle);
        }
        if (nativeTimeNS != -1)
        {
            currentTimeNS = nativeTimeNS;
        }
        return currentTimeNS;
    }

    /**
     * The master time base is simply the player's own time base.
     */
    protected TimeBase getMasterTimeBase ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        return getTimeBase ();
    }

    protected boolean audioEnabled ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        return true;
    }

    protected boolean videoEnabled ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        return true;
    }

    /**
     * Reports the player as not configurable; both audio and video are always reported as enabled.
     */
    protected boolean isConfigurable ()
    {
        log.log(2, "(" + Integer.toHexString (handle) + ")");
        return false;
    }

    /**
     * Prefetch does no native work, because the engine is opened during realize, so it always
     * succeeds.
     */
    protected synchronized boolean doPrefetch ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");

        return true;
    }

    protected synchronized void abortPrefetch ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");
    }

    /**
     * super.completePrefetch runs first so that when start wakes from wait, its state checks
     * already see the prefetched state.
     */
    protected void completePrefetch()
    {
    	super.completePrefetch();
    	
    	synchronized (this)
    	{
		    notify();
		}
    }
    
    protected synchronized void abortRealize ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");
    }
    
    /**
     * Sends a HEAD request and reads Content-Length. It returns 0 when the header is missing or
     * any exception occurs, which callers treat as unknown.
     */
    protected int getHttpContentLength (URL url)
    {
        int length = 0;
        try
        {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection ();
            conn.setDoOutput (true);
            conn.setRequestMethod ("HEAD");
            conn.connect ();
            length = conn.getHeaderFieldInt ("Content-Length", length);
            if (length > 0)
            	log.log(1,"HTTP Content-Length is " + length);
            else
            	log.log(2, "ERROR: FAILED to get HTTP Content-Length");
               
    	    conn.disconnect ();
	    }   
	    catch (Exception e)
	    {        
	        log.log(2,"caught exception");
	    }

	    return length;
	}

	//------------------------------------------------------------
	// when limited to a single instance, close other realized players
	//------------------------------------------------------------
	static synchronized boolean checkCreationPlayer (Handler player)
	{
	    ArrayList closing = new ArrayList ();
	    if (maxPlayerInstances == 1)
	    {
		    // The locks are taken in this order: the class monitor, then lockNumPlayer, then
		    // playerList. Keep that order wherever more than one of them is held. The players are
		    // closed after playerList is released, as close takes a player's monitor and then
		    // playerList.
		    synchronized (lockNumPlayer)
		    {
			    synchronized (playerList)
			    {
				    int cntPlayers = playerList.size ();

				    log.log(1,"Number of player is " + cntPlayers);

				    for (int i=0; i < playerList.size(); ++i)
				    {
				        log.log(1,"Looping through playerlist i " + i);
				        Handler p = (Handler)playerList.get(i);
				        if (p != player)
				        {
					        if (p.getState() >= Realized)
					        {
						        playerList.remove(p);
						        log.log(1,"Removing and closing player and relooping");
						        closing.add(p);
						        // Setting i to -1 restarts the scan at index 0 after a removal
						        // shifts the list. With [A, this, B] and A and B realized, A goes,
						        // the scan restarts, this is skipped, B goes, and [this] remains.
						        i=-1;
					        }
				        }
				        else
				           log.log(1,"The caller is the same as in playlist this " + player);
				    }
				}
			}

	    }
	    for (int i=0; i < closing.size(); ++i)
	        ((Handler)closing.get(i)).close(true);
	    return true;

	}

	/**
	 * Runs under this player's monitor. It enforces the instance limit, opens the locator
	 * natively, registers the handle for callbacks and starts the main loop thread. Any failure
	 * clears the handle and returns false.
	 */
	protected synchronized boolean doRealize ()
	{
	    if (!checkCreationPlayer(this))
	    {
		    log.log(1," It is not possible to realize the player due to lack of resources");
		    return false;
	    }
        try
        {
            String path =  source.getLocator ().toString ();
            String lcPath =  path.toLowerCase (); 
            
            log.log(1,"path is " + path + " source " + source);
            int result = nativeOpen (handle, path);
            log.log(1,"nativeOpen returned (" + Integer.toHexString (result) + ")");
            // A zero result marks the open as failed; the handle is cleared so close skips the
            // native calls.
            if (result == 0)
            {
                handle = 0;
                return false;
            }

            // For http locators the byte length is fetched on a separate thread so realize does
            // not wait on the network; when a positive length comes back it is passed to
            // nativeSetMediaBytesDuration.
            if (lcPath.startsWith ("http"))
        	{
	            final URL url = source.getLocator ().getURL ();
	            log.log(1,"--------- doRealize: HTTP URL detected\n");
	            
	            // get http content-length in a separate thread
                new Thread ()
                {
				    public void run ()
				    {
					    httpContentLength = getHttpContentLength (url);
					    if (httpContentLength > 0)
					    {
						    int result = nativeSetMediaBytesDuration (handle, httpContentLength);
						    log.log(1,"nativeSetMediaBytesDuration returned (" + Integer.toHexString (result) + ") httpContentLength =" + httpContentLength);
						    if (result == 0)
							    log.log(2, "nativeSetMediaBytesDuration FAILED\n");
					    }
				    }
			    }.start();
		    } 
			
            handleKey = new Integer (handle);
            // Registration fails if this very player is already mapped to the handle; a different
            // player under the same key is replaced by put.
            if (engines.get (handleKey) == this)
            {
                throw new Exception ("Native Player Handle Already Registered!!!");
            }
            
            log.log(1,
                "(" + Integer.toHexString (handle) + ")" +
                "Registering native handle " + 
                Integer.toHexString (handle) + " against " + this.hashCode());

            engines.put (handleKey, this);
            
            // The native main loop runs on its own thread, and doClose calls nativeStopMainLoop
            // for this handle before nativeClose.
            new Thread ()
            {
                public void run ()
                {
                    nativeRunMainLoop (handle);
                }
            }.start ();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            handle = 0;
            return false;
        }
    }

    protected synchronized void doStart ()
    {
	    // At rate 0 nothing starts. setRate calls doStart when the rate of a started player later
	    // leaves 0.
	    if (getRate() != 0.0) {

		log.log(1,"(" + Integer.toHexString (handle) + "): starting");

		nativeStart (handle);
		// The duration is often unknown until playback begins, so a start is the moment to query
		// it again.
		if (duration == DURATION_UNKNOWN)
		    updateDuration ();

	    } else {
		// rate is zero, so we don't do anything.
		log.log(1,"(" + Integer.toHexString (handle) + "): " +
		    "ignoring start request at rate 0.0");
	    }
    }

    /**
     * Records the scheduled start and the media time at that moment so a later start call can
     * repeat them in its StartEvent.
     */
    public final void syncStart (Time tStart)
    {
        startTime = tStart;
        mediaTimeAtStart = getMediaTime ();
        super.syncStart (tStart);
    }

    /**
     * Holds this player's monitor. wait releases it so completePrefetch can enter its synchronized
     * block and call notify. The loop re-checks the state after every wake-up, including spurious
     * ones.
     */
    public final synchronized void start ()
    {
        // Starting a started player only repeats the StartEvent with the recorded times.
        if (getState () == Controller.Started)
        {
            sendEvent (new StartEvent (this, 
                            				Started, 
                            				Started, 
                            				Started, 
                            				mediaTimeAtStart, 
                            				startTime));
            return;
        }
        setTargetState (Controller.Started);
        int state = getState();
        
        if (state == Controller.Unrealized || 
        	state == 180 || 
        	state == Controller.Realized)
        {
            // From these states prefetch is requested first; the loop below then waits until the
            // player leaves the realizing and prefetching states.
            prefetch ();
        }
        
        // wait until prefetching has completed
        while (getState() == 140 || 
        	   getState() == Controller.Realizing || 
        	   getState() == Controller.Realized || 
        	   getState() == Controller.Prefetching)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ignore) {}
        }
        // The clock starts only if the player is prefetched and Started is still the target, so a
        // stop during the wait cancels the start.
        if (getState() != Controller.Started && 
        	getTargetState() == Controller.Started && 
        	getState() == Controller.Prefetched)
        {
            syncStart (getTimeBase ().getTime ());
        }
    }
    
    /**
     * The state is read before super.stop so the StopByRequestEvent can report both the previous
     * and the current state.
     */
    public synchronized void stop ()
    {
		log.log(1,"(" + Integer.toHexString (handle) + ")");


	    int state = getState();
	    super.stop();
	    sendEvent (new StopByRequestEvent (this, 
						state,
						getState(),
						getTargetState(), 
						getMediaTime()));

    }

    protected void doStop ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");
        nativeStop (handle);
    }

    /**
     * Requires a realized player. currentTimeNS is set before the native seek so
     * getMediaNanoseconds can fall back to it, and MediaTimeSetEvent is sent whatever
     * nativeSetMediaTime returns.
     */
    public void setMediaTime (Time t)
    {
        log.log(1,"(" + Integer.toHexString (handle) + ") " + t);
        
        if (state < Realized)
        {
            throwError (new NotRealizedError
                            ("Cannot set media time on a unrealized controller"));
        }
        currentTimeNS = t.getNanoseconds ();
        nativeSetMediaTime (handle, currentTimeNS);
        sendEvent (new MediaTimeSetEvent (this, t));
    }

    public float getRate ()
    {
        return rate;
    }

    /**
     * Negative rates are ignored and return the old rate. A rate is stored, and RateChangeEvent
     * sent, only when the engine returns 1 and the rate changed. Leaving 0.0 while started, for
     * example setting 1.5, calls doStart so nativeStart runs.
     */
    public float setRate (float newRate)
    {
        log.log(1,"(" + Integer.toHexString (handle) + ") " + newRate);
        
        if (state < Realized)
        {
            throwError (new NotRealizedError (
                "Cannot set rate on an unrealized controller."));
        }
        float oldRate = getRate ();
        
        if (newRate < 0)
            return oldRate;
        
        // The engine receives the cached media time rather than a fresh query.
        if (nativeSetRate (handle, newRate, currentTimeNS) == 1)
        {
            if (newRate != oldRate)
            {
                rate = newRate;
                sendEvent (new RateChangeEvent (this, newRate));
                if (oldRate == 0.0f && getState () == Started)
                    doStart ();
            }
        }
        return rate;
    }

    /**
     * Takes this player's monitor and then playerList, the same order the lock comment in
     * checkCreationPlayer asks for. The main loop is stopped before the handle is closed.
     */
    protected synchronized void doClose ()
    {
        log.log(1,"(" + Integer.toHexString (handle) + ")");
        
        synchronized (playerList)
        {
            if (playerList.contains (this))
            {
                log.log(0,"removing player from playerList (" + this + ")");
                playerList.remove (this);
            }

    	    if (handle != 0)
    	    {
                try
                {
                    nativeStopMainLoop (handle);
                    nativeClose (handle);
                    if (handleKey != null)
                    {
                        // If the handle is mapped to another player, the exception skips the
                        // removal and only its stack trace is printed, so that mapping stays.
                        if (engines.get (handleKey) != this)
                        {
                            throw new Exception ("Native Handle does not match registered playback engine");
                        }
                        else
                        {
                            engines.remove (handleKey);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                }
            }
        }

        // These are cleared outside the lock, so later time queries return the cached value and
        // getPlayer no longer finds this player.
        handleKey = null;
        handle = 0;
        gstVisualComponent = null;
        if (controllerList != null)
        {
            // Each slaved controller is closed and removed in turn until the list is empty.
            while (!controllerList.isEmpty ())
            {
                Controller c = (Controller)controllerList.firstElement ();
                c.close ();
                controllerList.removeElement (c);
            }
        }

        sendEvent (new ControllerClosedEvent (this));
    }

    /**
     * Every call queries the engine again, so it can also send a DurationUpdateEvent.
     */
    public Time getDuration ()
    {
        log.log(2,"(" + Integer.toHexString (handle) + ")");
        updateDuration ();
        return duration;
    }

    /**
     * The engine is queried only once prefetched or later; a result of 0 or less becomes
     * DURATION_UNKNOWN. DurationUpdateEvent is sent only when the nanosecond value differs from
     * the previous one.
     */
    protected synchronized void updateDuration ()
    {
        Time oldDuration = duration;
        long result = 0;
        
        if (getState () >= Prefetched)
            result = nativeGetDuration (handle);
            
        if (result > 0)
            duration = new Time (result);
        else
            duration = DURATION_UNKNOWN;
            
        if (duration.getNanoseconds () != oldDuration.getNanoseconds ())
        {
            sendEvent (new DurationUpdateEvent (this, 
                                                duration));
        }
    }
    
    /**
     * Returned by getName as the render control's name.
     */
    final static String mediaHelpControlName = "SJMC/JMF unknown content handler - video render control";
	
    public String getName ()
    {
        return Handler.mediaHelpControlName;
    }
    
    /**
     * The engine's renderable answer is fetched once and then reused for the life of this player.
     */
    boolean cachedIsRenderableValid = false;
    boolean cachedIsRenderable;
    
    public boolean isRenderable ()
    {
        if (cachedIsRenderableValid == false)
        {
            cachedIsRenderable = nativeIsRenderable ();
            cachedIsRenderableValid = true;
        }
        
        return cachedIsRenderable;
    }

    /**
     * Rendering is always reported as default; the setter and both paint methods do nothing.
     */
    public void setDefaultRendering (boolean defaultRendering) 
    {
        
    }
    
    public boolean getDefaultRendering () 
    {
        return true;
    }
    
    public void paintVideoFrame (Graphics g, Rectangle r)
    {
        
    }
    
    public void paintVideo (Graphics g, Rectangle r1, Rectangle r2)
    {
        
    }
            
    /**
     * The list's own monitor guards it, and videoFrameUpdated holds the same monitor while
     * dispatching, so listeners added or removed during a dispatch wait for it to finish.
     */
    private ArrayList videoUpdateListeners = new ArrayList ();
    public void addVideoRendererListener (VideoRendererListener l)
    {
	    synchronized (videoUpdateListeners)
	    {
		    videoUpdateListeners.add (l);
	    }
    }

    public void removeVideoRendererListener (VideoRendererListener l)
    {
	    synchronized (videoUpdateListeners)
	    {
		    videoUpdateListeners.remove (l);
	    }
    }

    /**
     * Reuses the caller's buffer when its size matches the visual component and fetches a native
     * frame otherwise. gstVisualComponent must already exist, through getVisualComponent or
     * getFrameSize, because its size is read unconditionally.
     */
    private void getNativeData (VideoDataBuffer vdb)
    {    
	    log.log(2,"data=" + vdb);
	    if (vdb == null)
	    	return;
	    // get buffer dimensions
    	Dimension dim = gstVisualComponent.getSize();
    	
    	// get buffer
    	Buffer newBuffer = null;
    	if (vdb.getWidth () == dim.width && 
            vdb.getHeight () == dim.height)
        {
            newBuffer = vdb.getBuffer ();
        }
        
        // This fallback also covers a buffer of matching size that getBuffer returns as null.
        if (newBuffer == null)
        {
    	    log.log(2,"Creating new nio VideoDataBuffer for XRGB format");
        	newBuffer = nativeGetFrame (handle);
	    }
	    
	
        // initialize NIO VideoDataBuffer instance
        if (newBuffer != null)
        {
            vdb.setBuffer (newBuffer);
            vdb.setWidth (dim.width);
            vdb.setHeight (dim.height);
            // The line stride equals the width, so rows are packed with no padding.
            vdb.setLineStride (dim.width);
            vdb.setFormat (0);
            vdb.setColorSpace (ColorSpace.getInstance (ColorSpace.CS_sRGB));
        }
        else
        {
        	log.log(2,"Failed to create buffer");
        }
    }

    /**
     * Fills the caller's buffer in place; when no buffer can be obtained it is left untouched and
     * only a log line is written.
     */
    public void getData (VideoDataBuffer data)
    {
        log.log(2,"(" + Integer.toHexString (handle) + ")");
        
        getNativeData (data);
    }
    
    /**
     * No format or color space lists are offered; both methods return null.
     */
    public int[] getFormats ()
    {
        log.log(1);
        return null;
    }
    
    public ArrayList getColorSpaces (int format)
    {
        log.log(1);
        return null;
    }
    
	/**
	 * Creates the visual component on first use; the cast requires whichever component
	 * getGSTVideoComponent returned to be a VideoComponent.
	 */
	public Dimension getFrameSize()
	{
        log.log(2);
        if (gstVisualComponent == null)
            gstVisualComponent = getGSTVideoComponent (this);
        
		return ((VideoComponent)gstVisualComponent).videoGetPreferredSize ();
	}
}
