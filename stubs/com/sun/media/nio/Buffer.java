// Stand-in for the host media framework's frame buffer: wraps the direct ByteBuffer made natively.
package com.sun.media.nio;

import java.nio.ByteBuffer;

public class Buffer
{
    private final ByteBuffer buffer;

    public Buffer (ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    public ByteBuffer getByteBuffer ()
    {
        return buffer;
    }
}
