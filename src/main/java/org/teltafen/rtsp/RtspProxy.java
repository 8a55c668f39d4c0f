/*
 * Serves RTSP clients on a TCP port and relays a source stream's RTP frames to each connected
 * session. open() starts a thread running run(), which binds the server socket, opens a shared
 * DatagramChannel and signals open() through the condition, then accepts connections and starts an
 * RtspProxySession for each. Once open() registers this as the stream's callback, onFrame forwards
 * each non-RTCP message to every session under the same lock. close() closes the server channel,
 * which ends accept with an AsynchronousCloseException; run then releases both channels, fires
 * onClosed and signals close().
 */
package org.teltafen.rtsp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.teltafen.media.MediaException;
import org.teltafen.media.MediaSource;
import org.teltafen.media.MediaSourceCallback;
import org.teltafen.media.MediaStatistics;
import org.teltafen.media.Stream;
import org.teltafen.media.StreamListener;
import org.teltafen.media.util.ByteBufferFactory;

public class RtspProxy implements Stream, Runnable, MediaSourceCallback<RtspMessage>
{
    /**
     * Guards server, datagram and sessions across open, close, run and onFrame; cond is the
     * handshake between open() or close() and the acceptor thread.
     */
    private Lock  lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    /**
     * Copy-on-write, so the fire methods iterate a snapshot while listeners are added or removed.
     */
    private List<StreamListener>  listeners = new CopyOnWriteArrayList<StreamListener>();
    /**
     * Every accepted session; onFrame reads it under the lock, and entries are removed only by
     * close().
     */
    private List<RtspProxySession> sessions = new LinkedList<RtspProxySession>();
    /**
     * Set only after a successful bind and cleared by close() or the acceptor's cleanup; open()
     * and close() decide what to do by testing it.
     */
    private ServerSocketChannel server;
    /**
     * One UDP channel shared by all sessions for datagram-mode sends, opened after the bind and
     * closed when the acceptor ends.
     */
    private DatagramChannel datagram;
    private ByteBufferFactory factory;
    private RtspStream stream;
    /**
     * TCP port bound on the wildcard address.
     */
    private int port;

    /**
     * Only stores collaborators; nothing is bound or started until open().
     */
    public RtspProxy( ByteBufferFactory factory, RtspStream stream, int port )
        throws IOException
    {
        this.factory = factory;
        this.stream  = stream;
        this.port    = port;
    }

    /**
     * Starts the acceptor only when no server channel is recorded, then blocks until it has bound
     * or failed. A second call while open only prints. An interrupt while waiting is printed and
     * swallowed, and the callback is then not registered.
     */
    @Override
    public void open() throws MediaException
    {
        System.out.println( "Opening: " + port );
        lock.lock();
        try
        {
            if( server == null )
            {
                System.out.println( "Starting thread." );
                Thread thread = new Thread( this );
                thread.start();

                // await releases the lock so run can take it; it returns once run has bound the new
                // channel, or has ended on a failure, so close() finds the channel to close.
                cond.await();

                // Register callback to process frames.

                stream.setCallback( this );
            }
            else
            {
                System.out.println( "Not closed." );
            }
        }
        catch( InterruptedException e )
        {
            System.out.println( "Interrupted." + e );
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Detaches from the stream first, so no new frames arrive, then closes the channel to end the
     * blocking accept. Clearing the field before waiting makes the acceptor's cleanup skip the
     * channel that is already closed.
     */
    @Override
    public void close() throws MediaException
    {
        System.out.println( "Closing: " + port );
        lock.lock();
        try
        {
            stream.setCallback( null );
 
            if( server != null )
            {
                System.out.println( "Closing channel: " + server );
                server.close();
                server = null;
                // Releases the lock so run's cleanup can take it; returns after fireClosed and the
                // signal.
                cond.await();
                // Dropping the list stops forwarding to these sessions; their connections stay
                // with their own threads.
                sessions.clear();
            }
            else
            {
                System.out.println( "Not open.");
            }
        }
        catch( InterruptedException e )
        {
            System.out.println( "Interrupted." + e );
        }
        catch( IOException e )
        {
            throw new MediaException( "Failed to close socket.", e );
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Delegates to the source stream; the proxy keeps no statistics of its own.
     */
    @Override
    public MediaStatistics statement()
    {
        return stream.statement();
    }

    @Override
    public MediaStatistics getStatistics()
    {
        return stream.getStatistics();
    }

    /**
     * True whenever no server channel is recorded, which covers both before the bind and after a
     * close.
     */
    @Override
    public boolean isOpening()
    {
        lock.lock();
        try
        {
            return server == null;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * True only when the channel exists and its socket is bound.
     */
    @Override
    public boolean isOpen()
    {
        lock.lock();
        try
        {
            if( server != null && server.socket().isBound() )
            {
                return true;
            }

            return false;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Acceptor thread body. It binds outside the lock, then loops on accept until the channel is
     * closed or fails. Every exit goes through the cleanup below.
     */
    @Override
    public void run()
    {
        Throwable cause = null;
        try
        {
            lock.lock();
            try
            {
                // A leftover channel is closed so the new bind on the same port does not collide
                // with it.
                if( server != null )
                {
                    System.out.println( "Previous channel remains: " + server );
                    if( server.isOpen() || server.socket().isBound() )
                    {
                        server.close();
                    }
                }

                server = null;
                // Listeners get onOpening before the port is bound.
                fireOpening();
            }
            finally
            {
                lock.unlock();
            }

            // A local shadows the field, so the channel is published only after the bind succeeds;
            // a bind failure leaves the field null and jumps to cleanup.
            ServerSocketChannel server = ServerSocketChannel.open();
            server.socket().bind( new InetSocketAddress( port ) );

            lock.lock();
            try
            {
                this.server = server;
                this.datagram = DatagramChannel.open();
                // Wakes open().
                cond.signal();
                // open() can only resume after this block unlocks, so listeners have seen onOpen
                // by the time open() returns.
                fireOpen();
            }
            finally
            {
                lock.unlock();
            }

            for(;;)
            {
                // Blocks until a client connects; close() from another thread makes it throw
                // AsynchronousCloseException, which leaves the loop.
                SocketChannel channel = server.accept();

                lock.lock();
                try
                {
                    // Each session gets a fresh buffer and its own thread; adding under the lock
                    // keeps onFrame's iteration of the LinkedList consistent.
                    RtspProxySession session = new RtspProxySession( stream, channel, factory.allocate() );
                    sessions.add( session );
                    session.start();
                }
                finally
                {
                    lock.unlock();
                }
            }
        }
        catch( Exception ex )
        {
            cause = ex;
        }
        finally
        {
            // A close from close() is an ordinary shutdown, so listeners get a null cause; any
            // other failure, bind errors included, is passed on.
            if( cause != null && cause instanceof AsynchronousCloseException )
            {
                cause = null;
            }

            lock.lock();
            try
            {
                if( datagram != null && datagram.isOpen() )
                {
                    try
                    { 
                        datagram.close();
                    }
                    catch( IOException ex )
                    {
                        System.out.println( "Failed to close." + ex );
                    }
                }

                // Still set only when the loop ended without close(), for example when accept
                // failed; close() has already closed and cleared it.
                if( server != null )
                {
                    if( server.isOpen() )
                    {
                        try
                        {
                            server.close();
                        }
                        catch( IOException ex )
                        {
                            System.out.println( "Failed to close." + ex );
                        }
                    }
 
                    server = null;
                }
    
                fireClosed( cause );
                // Wakes close(), or wakes open() when the bind failed before the earlier signal.
                cond.signal();
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Called from the acceptor thread with the lock held, like the other fire methods, so
     * listeners run synchronously and a slow one delays open() and close().
     */
    private void fireOpening()
    {
        System.out.println( "Firing opening: " + port );

        for( StreamListener l : listeners )
        {
            System.out.println( "Listener: " + l );
            l.onOpening( this );
        }
    }

    private void fireOpen()
    {
        System.out.println( "Firing open: " + port );

        for( StreamListener l : listeners )
        {
            System.out.println( "Listener: " + l );
            l.onOpen( this );
        }
    }

    /**
     * cause is null after an ordinary close().
     */
    private void fireClosed( Throwable cause )
    {
        if( cause != null )
        {
            System.out.println( "Firing closed: " + port + " cause:" + cause );
        }
        else
        {
            System.out.println( "Firing closed: " + port );
        }

        for( StreamListener l : listeners )
        {
            System.out.println( "Listener: " + l );
            l.onClosed( this, cause );
        }
    }

    /**
     * Synchronizes on the instance rather than on the lock; the copy-on-write list makes a
     * concurrent fire safe to iterate.
     */
    @Override
    public synchronized void addListener( StreamListener l )
    {
        listeners.add( l );
    }

    @Override
    public synchronized void removeListener( StreamListener l )
    {
        listeners.remove( l );
    }

    /**
     * RTCP is dropped before locking. Each RTP message goes to every session in list order, and a
     * failure skips only that session. Holding the lock during dispatch makes close() and new
     * accepts wait until the loop finishes.
     */
    @Override
    public void onFrame( MediaSource<RtspMessage> source, RtspMessage message )
    {
        // Forward RTP message to all of the clients.

        if( message.getType() == RtspMessage.Type.RTCP )
        {
            System.out.println( "Skipping RTCP message." );
            return;
        }

        lock.lock();
        try
        {
            for( RtspProxySession session : sessions )
            {
                try
                {
                    session.dispatch( datagram, message );
                }
                catch( Exception e )
                {
                    // Client not setup or something happened -- skip client.

                    System.out.println( "Failed to dispatch message: " + session.getRemoteHost() );
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
