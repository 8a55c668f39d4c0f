/*
 * Receives each frame of type T together with the source that produced it.
 */
package org.teltafen.media;

public interface MediaSourceCallback<T> 
{
    public void onFrame( MediaSource<T> source, T frame );
}
