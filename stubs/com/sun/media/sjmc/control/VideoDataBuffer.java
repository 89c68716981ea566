// Stand-in for the host media framework's video data buffer: one frame's pixels and their layout.
package com.sun.media.sjmc.control;

import com.sun.media.nio.Buffer;
import java.awt.color.ColorSpace;

/**
 * Holds one frame's buffer, size, line stride, format and color space as plain settable fields.
 */
public class VideoDataBuffer
{
    private Buffer buffer;
    private int width, height, lineStride, format;
    private ColorSpace colorSpace;

    public Buffer getBuffer () { return buffer; }
    public void setBuffer (Buffer buffer) { this.buffer = buffer; }
    public int getWidth () { return width; }
    public void setWidth (int width) { this.width = width; }
    public int getHeight () { return height; }
    public void setHeight (int height) { this.height = height; }
    /** In pixels. */
    public int getLineStride () { return lineStride; }
    public void setLineStride (int lineStride) { this.lineStride = lineStride; }
    public int getFormat () { return format; }
    public void setFormat (int format) { this.format = format; }
    public ColorSpace getColorSpace () { return colorSpace; }
    public void setColorSpace (ColorSpace colorSpace) { this.colorSpace = colorSpace; }
}
