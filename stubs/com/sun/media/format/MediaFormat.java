// Stand-in for the host media framework's media format hints, read by the native side.
package com.sun.media.format;

public class MediaFormat
{
    /** Codec hints; 0 means none. */
    public int video_codec = 0;
    public int audio_codec = 0;

    public String toString ()
    {
        return "MediaFormat[video_codec=" + video_codec + ", audio_codec=" + audio_codec + "]";
    }
}
