/*
 * A source that delivers frames of type T to a settable callback.
 */
package org.teltafen.media;

public interface MediaSource<T> 
{   
    public void setCallback( MediaSourceCallback<T> handler );
}
