/*
 * Notified as a stream starts opening, opens, and closes with an optional cause.
 */
package org.teltafen.media;

public interface StreamListener 
{
    public void onOpening( Stream stream );

    public void onOpen( Stream stream );

    public void onClosed( Stream stream, Throwable cause );
}
