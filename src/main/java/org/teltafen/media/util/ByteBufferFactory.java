/*
 * Supplies a ByteBuffer per allocate call; RtspProxy gives each session one.
 */
package org.teltafen.media.util;

import java.nio.ByteBuffer;

public interface ByteBufferFactory 
{
    public ByteBuffer allocate();
}
