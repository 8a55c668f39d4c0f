package org.teltafen.media;

/**
 * Thrown when a stream fails to open or close.
 */
public class MediaException extends Exception
{
    public MediaException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
