/*
 * Serves a ByteBuffer's bytes from its position up to its limit as an InputStream.
 */
package org.teltafen.media.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer; reading advances its position.
 */
public class ByteBufferInputStream extends InputStream 
{
    private ByteBuffer buffer;

    public ByteBufferInputStream( ByteBuffer buffer )
    {
        this.buffer = buffer;
    }

    @Override
    public int read()
    {
        // Masking maps a byte such as -1 (0xFF) to 255, so -1 only ever means the end.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read( byte[] bytes, int offset, int length )
    {
        if( !buffer.hasRemaining() )
        {
            return -1;
        }
        // Returns fewer bytes than asked when fewer remain: 10 asked with 4 left reads 4.
        length = Math.min( length, buffer.remaining() );
        buffer.get( bytes, offset, length );
        return length;
    }
}
