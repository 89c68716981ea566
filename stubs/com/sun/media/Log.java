// Stand-in for the host media framework's logger (com.sun.media.Log): not the host's code.
package com.sun.media;

public class Log
{
    /** The logging subsystem is on; what is printed is decided by each logger's level. */
    public static boolean isEnabled = true;

    /** Threshold: messages at or below it go to stderr. System property log.level, default -1 (quiet). */
    public int level = Integer.getInteger ("log.level", -1).intValue ();

    public static Log create ()
    {
        return new Log ();
    }

    public void log (int msgLevel, String msg)
    {
        if (msgLevel <= level)
        {
            StackTraceElement caller = new Throwable ().getStackTrace ()[1];
            if (caller.getClassName ().equals (Log.class.getName ()))
                caller = new Throwable ().getStackTrace ()[2];
            System.err.println ("[" + msgLevel + "] " + caller.getClassName () + "." +
                                caller.getMethodName () + ": " + msg);
        }
    }

    /** Names the calling method. */
    public void log (int msgLevel)
    {
        log (msgLevel, "");
    }
}
