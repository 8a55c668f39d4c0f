/*
 * Pairs a packet's bytes with the track it belongs to and whether it is RTP or RTCP. All three
 * fields are plain mutable properties.
 */
package org.teltafen.rtsp;

import java.nio.ByteBuffer;

public class RtspMessage
{
    public enum Type
    {
        RTP,
        RTCP
    }

    private RtspTrack track;
    private Type type;
    /**
     * RtspProxySession.dispatch sends the remaining bytes of a duplicate of this buffer, so its
     * position and limit must frame exactly one packet.
     */
    private ByteBuffer content;

    /**
     * Leaves track, type and content null until the setters fill them.
     */
    protected RtspMessage()
    {
    }

    public RtspMessage( RtspTrack track, Type type, ByteBuffer content )
    {
        this.track   = track;
        this.type    = type;
        this.content = content;
    }

    public RtspTrack getTrack()
    {
        return track;
    }

    public void setTrack( RtspTrack track )
    {
        this.track = track;
    }

    public Type getType()
    {
        return type;
    }

    public void setType( Type type )
    {
        this.type = type;
    }

    public ByteBuffer getContent()
    {
        return content;
    }

    public void setContent( ByteBuffer content )
    {
        this.content = content;
    }
}
