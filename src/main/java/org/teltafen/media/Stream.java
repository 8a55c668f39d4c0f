/*
 * A media stream that opens and closes, notifies listeners of those changes, and reports
 * statistics per interval.
 */
package org.teltafen.media;

public interface Stream 
{
    public boolean isOpen();

    public boolean isOpening();

    public void open() throws MediaException;

    public void close() throws MediaException;

    public void addListener( StreamListener listener );

    public void removeListener( StreamListener listener );

    public MediaStatistics statement();

    public MediaStatistics getStatistics();
}
