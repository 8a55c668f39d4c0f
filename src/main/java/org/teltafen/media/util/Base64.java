package org.teltafen.media.util;

/**
 * Base64 for the Basic authorization headers, done by the JDK.
 */
public class Base64 
{
    public static String encodeBytes( byte[] source )
    {
        return java.util.Base64.getEncoder().encodeToString( source );
    }
}
