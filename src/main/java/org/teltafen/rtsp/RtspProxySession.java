/*
 * Handles one RTSP client connection on its own thread and forwards the source stream's packets to
 * it. run() reads requests, and handleRequest answers OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN,
 * recording each set-up track by URI path in tracks. dispatch, called from the proxy's frame
 * thread, looks up a message's track in that map and sends the packet either interleaved on the
 * RTSP socket or as a UDP datagram to the client's address. The session ends when a request gets a
 * false result, on any exception, or on a request without a protocol; tracks and remoteHost are
 * then cleared under the instance lock.
 */
package org.teltafen.rtsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentSkipListMap;

import org.teltafen.http.HttpBase;
import org.teltafen.http.HttpHeaders;
import org.teltafen.http.HttpRequest;

public class RtspProxySession extends HttpBase implements Runnable
{
    /**
     * Header name used both to read the client's request and to write the reply.
     */
    private static final String TRANSPORT = "Transport";

    /**
     * Keyed by the SETUP URI path. A concurrent map lets the session thread add entries while
     * dispatch reads them, without a shared lock.
     */
    private Map<String,RtspTrack> tracks = new ConcurrentSkipListMap<String,RtspTrack>();
    private RtspStream stream;
    /**
     * Captured at construction so datagram mode can address the client; set to null when the
     * session ends.
     */
    private InetSocketAddress remoteHost;
    private SocketChannel channel;

    /**
     * Runs on the proxy's acceptor thread; nothing is read until start().
     */
    protected RtspProxySession( RtspStream stream, SocketChannel channel, ByteBuffer buffer )
    {
        super( buffer );
        this.stream = stream;
        this.channel = channel;
        this.buffer = buffer;

        remoteHost = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
    }

    public InetSocketAddress getRemoteHost()
    {
        return remoteHost;
    }

    public void start()
    {
        new Thread( this ).start();
    }

    /**
     * Sends one packet only if its track was set up in this session and is not paused; otherwise
     * it returns after printing. The lookup uses the message track's control path, so it matches
     * only when that path equals the one the client gave in SETUP. IO failures are printed, not
     * rethrown. Being synchronized, it never overlaps the clearing at the end of run().
     */
    public synchronized void dispatch( DatagramChannel datagram, RtspMessage message )
    {
        RtspTrack track = tracks.get( message.getTrack().getControl().getPath() );
        if( track == null )
        {
            System.out.println( "Track not setup: " + message.getTrack().getControl().getPath() );
            return;
        }

        if( track.isPaused() )
        {
            System.out.println( "Track paused: " + message.getTrack().getControl().getPath() );
            return;
        }

        try
        {
            // Each session reads its own view of the frame, so every session gets all of it.
            ByteBuffer content = message.getContent().duplicate();

            // Encode for interleaving, if required.

            if( track.isInterleaved() )
            {
                System.out.println( "Redirecting packet by interleaving." );

                // Interleaved framing writes a '$' byte, then the channel number from the
                // interleaved= range, then the packet's 2-byte length, then the packet, all on the
                // RTSP connection.
                OutputStream out = channel.socket().getOutputStream();
                out.write( '$' );
                // Here the RTP port holds the first interleaved channel number, limited to 0..255
                // in SETUP; write(int) sends only its low byte.
                out.write( track.getRtpPort() );
                // Length in two bytes, high then low, since write(int) keeps the low 8 bits; e.g.
                // 1400 gives 5 then 120.
                out.write( content.remaining() >> 8 );
                out.write( content.remaining() );
                channel.write( content );
            }
            else
            {
                System.out.println( "Redirecting packet by datagram." );

                // Only the RTP port is used, sent to the address of the client's TCP connection.
                datagram.send( content, new InetSocketAddress( remoteHost.getAddress(), track.getRtpPort() ) );
            }
        }
        catch( IOException ex )
        {
            System.out.println( "Failed to send." + ex );
        }
    }

    /**
     * Loops while handleRequest returns true; every exit passes through finally, which closes the
     * connection.
     */
    @Override
    public void run()
    {
        boolean keepAlive = true;

        try
        {
            while( keepAlive )
            {
                try
                {
                    HttpRequest req = receiveRequest( channel.socket().getInputStream() );
                    // A request without a protocol ends the session and gets no reply.
                    if( req.getProtocol() == null )
                    {
                        System.out.println( "Oops?" );
                        break;
                    }

                    // Any other protocol name is thrown and ends the session through the catch
                    // below, with no response sent.
                    if( !"RTSP".equals( req.getProtocol() ) )
                    {
                        throw new ProtocolException( "Unsupported protocol: " + req.getProtocol() );
                    }

                    // A malformed URI throws, which also ends the session without a response.
                    URI uri = new URI( req.getUri() );
    
                    keepAlive = handleRequest( channel, req, uri );
                }
                catch( Exception ex )
                {
                    System.out.println( "Failed to process request." + ex );
                    break;
                }
            }
        }
        finally
        {
            // Cleared together under the lock that dispatch holds, so a frame sees both or neither.
            synchronized( this )
            {
                remoteHost = null;
                tracks.clear();
            }
            try
            {
                channel.close();
            }
            catch( IOException ex )
            {
                System.out.println( "Failed to close." + ex );
            }
        }
    }

    /**
     * Answers one request and returns whether the connection stays open: true after successful
     * OPTIONS, DESCRIBE, SETUP and PLAY; false after TEARDOWN and after every error response. CSeq
     * and Date go on every response, error responses included.
     */
    private boolean handleRequest( SocketChannel channel, HttpRequest req, URI url )
        throws IOException
    {
        // CSeq header

        HttpHeaders headers = new HttpHeaders();
        headers.set( "CSeq", req.getHeaders().get( "CSeq" ) );
        headers.set( "Date", new Date() );

        if( req.getHeaders().get( "CSeq" ) == null )
        {
            System.out.println( "Missing 'CSeq' header" );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Bad Request", headers );
            return false;
        }

        // Only version 1.0 is supported for now.

        if( req.getVersion().getMajor() != 1 ||
            req.getVersion().getMinor() != 0 )
        {
            sendResponse( channel, req.getProtocol(), req.getVersion(), 505, "RTSP Version not supported", headers );
            return false;
        }

        System.out.println( "Handling: " + req.getMethod() + " " + url );

        // OPTIONS is answered for any URI, before the path check.
        if( "OPTIONS".equals( req.getMethod() ) )
        {
            headers.set( "Public", "OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY" );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 200, "OK", headers );
            return true;
        }

        // Every other method needs a URI path beginning with the stream's path; e.g. stream path
        // /live accepts /live and /live/track1.
        if( !"OPTIONS".equals( req.getMethod() ) && !url.getPath().startsWith( stream.getPath() ) )
        {
            System.out.println( "Not found: " + url + " vs " + stream.getPath() );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 404, "Not Found", headers );
            return false;
        }

        if( "DESCRIBE".equals( req.getMethod() ) )
        {
            // DESCRIBE answers 503 while the source is not open or has no description yet.
            if( !stream.isOpen() )
            {
                System.out.println( "Stream not yet open." );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 503, "Service Unavailable", headers );
                return false;
            }

            String description = stream.getSessionDescription();
            if( description == null )
            {
                System.out.println( "Stream not yet described." );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 503, "Service Unavailable", headers );
                return false;
            }

            // In case the stream is accessed by different address, e.g. through
            // port forwarding, correct the source-path and destination addresses,
            // but only in the session description.

            description = description.replaceAll( String.format( "%s:%d", stream.getHost(), stream.getPort() ), 
                                                  String.format( "%s:%d", url.getHost(), url.getPort() == -1 ? 554 : url.getPort() ) );

            byte[] bytes = description.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate( bytes.length );
            buffer.put( bytes );
            buffer.flip();

            // Content-Base echoes the request URI, and Content-Length counts encoded bytes, not
            // characters.
            headers.set( "Content-Base", req.getUri() );
            headers.set( "Content-Type", "application/sdp" );
            headers.set( "Content-Length", String.valueOf( buffer.remaining() ) );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 200, "OK", headers, buffer );
            return true;
        }

        if( "SETUP".equals( req.getMethod() ) )
        {
            // The track must exist in the source under this exact URI path, and each path can be
            // set up only once per session; a repeat gets 400 and closes the connection.
            RtspTrack track = stream.getTrack( url.getPath() );
            if( track == null )
            {
                System.out.println( "Not found: " + url );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 404, "Not Found", headers );
                return false;
            }

            // Check if already in session.

            if( tracks.get( url.getPath() ) != null )
            {
                System.out.println( "Already setup: " + url );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Already Setup", headers );
                return false;
            }

            // Retrieve transport information. Currently both interleaved and datagram transport modes are
            // supported. Interleaved transport basically sends RTP and RTCP packets in-band over TCP and
            // works everywhere. Datagram transport utilizes typical UDP datagrams and requires firewall
            // support.

            String transport = req.getHeaders().get( RtspProxySession.TRANSPORT );
            if( transport == null )
            {
                System.out.println( "Missing transport header." );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Bad Request", headers );
                return false;
            }

            // Now parse transport for client ports.

            StringTokenizer   st = new StringTokenizer( transport, ";" );
            // The first ;-separated field picks the mode: RTP/AVP/TCP is interleaved and reads
            // interleaved=, while RTP/AVP and RTP/AVP/UDP read client_port=. An empty header makes
            // nextToken throw, which ends the session in run().
            String       type = st.nextToken();
            RtspTrack      map  = new RtspTrack();
            String       key  = "client_port=";

            if( "RTP/AVP/TCP".equals( type ) )
            {
                map.setInterleaved( true );
                key = "interleaved=";
            }
            else if( !"RTP/AVP".equals( type ) && !"RTP/AVP/UDP".equals( type ) )
            {
                System.out.println( "Unsupported transport: " + transport );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 461, "Unsupported transport", headers );
                return false;
            }

            map.setControl( url );

            // Scans the remaining fields for the key; e.g. client_port=5000-5001 sets RTP 5000 and
            // RTCP 5001. A later match overrides an earlier one. With no match, the ports keep
            // RtspTrack's initial values and must still pass the check below.
            while( st.hasMoreTokens() )
            {
                String token = st.nextToken();
                if( token.startsWith( key ) )
                {
                    String ports = token.substring( key.length() );
                    StringTokenizer st1 = new StringTokenizer( ports, "-" );
                    // Exactly two dash-separated numbers are needed; client_port=5000 alone gives
                    // one token and is rejected.
                    if( st1.countTokens() != 2 )
                    {
                        System.out.println( "Unexpected format of client ports: " + transport );
                        sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Bad Request", headers );
                        return false;
                    }

                    try
                    {
                        map.setRtpPort( Integer.valueOf( st1.nextToken() ) );
                        map.setRtcpPort( Integer.valueOf( st1.nextToken() ) );
                    }
                    catch( NumberFormatException e )
                    {
                        System.out.println( "Invalid number format of client ports: " + transport );
                        sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Bad Request", headers );
                        return false;
                    }
                }
            }

            // Interleaved values are channel numbers that dispatch writes as one byte, so they are
            // capped at 255; UDP ports are capped at 65535.
            int maxPort = map.isInterleaved() ? 0xFF : 0xFFFF;

            // Rejects equal RTP and RTCP numbers, an RTCP value of 0, and anything outside
            // 0..maxPort; e.g. interleaved=0-1 passes, while interleaved=0-256 and
            // client_port=6000-6000 fail.
            if( map.getRtpPort() == map.getRtcpPort() ||
                map.getRtcpPort() == 0 ||
                map.getRtpPort() < 0 || map.getRtpPort() > maxPort ||
                map.getRtcpPort() < 0 || map.getRtcpPort() > maxPort )
            {
                System.out.println( "Unable to recognize client ports: " + transport );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 400, "Bad Request", headers );
                return false;
            }

            // From here dispatch finds this track and sends whenever it is not paused.
            tracks.put( url.getPath(), map );

            // Echoes the client's Transport with server_port set to the client's own numbers, e.g.
            // RTP/AVP;client_port=5000-5001;server_port=5000-5001.
            headers.set( TRANSPORT, String.format( "%s;server_port=%d-%d", transport, map.getRtpPort(), map.getRtcpPort() ) );
            // The session id comes from the source stream, not from this object.
            headers.set( "Session", stream.getSession() );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 200, "OK", headers );
        }
        else if( "PLAY".equals( req.getMethod() ) )
        {
            // PLAY must target the aggregate URI. A URI equal to a set-up track's path gets 460,
            // and PLAY before any SETUP gets 455.
            RtspTrack track = tracks.get( url.getPath() );
            String rtp = "";

            if( track != null )
            {
                System.out.println( "Only aggregate operation allowed." );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 460, "Only aggregate operation allowed", headers );
                return false;
            }

            if( tracks.isEmpty() )
            {
                System.out.println( "Nothing set up." );
                sendResponse( channel, req.getProtocol(), req.getVersion(), 455, "Method Not Valid in This State", headers );
                return false;
            }

            for( RtspTrack t : tracks.values() )
            {
                System.out.println( "Playing: " + t.getControl() );

                // Sequence and timestamp come from the source's track for that path, not from the
                // session's entry, which holds only ports and pause state.
                track = stream.getTrack( t.getControl().getPath() );
                rtp += String.format( ";url=%s://%s:%d%s;seq=%d;rtptime=%d",
                                      url.getScheme(),
                                      url.getHost(),
                                      url.getPort() == -1 ? 554 : url.getPort(),
                                      t.getControl().getPath(),
                                      track.getSequence(),
                                      track.getTimestamp() );
                // dispatch can forward this track's packets from now on, before the 200 below is
                // written.
                t.setPaused( false );
            }

            headers.set( "Range", "npt=0.000-" );
            headers.set( "Session", stream.getSession() );
            // substring(1) drops the leading ; of the first entry; tracks is non-empty here, so
            // rtp is never empty.
            headers.set( "RTP-Info", rtp.substring(1) );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 200, "OK", headers );
        }
        else if( "TEARDOWN".equals( req.getMethod() ) )
        {
            // Any URI under the stream path ends the whole session: the false result makes run()
            // leave its loop and close the connection.
            sendResponse( channel, req.getProtocol(), req.getVersion(), 200, "OK", headers );
            return false;
        }
        else
        {
            // Any other method gets 501, and the connection closes.
            System.out.println( "Not implemented: " + req.getMethod() );
            sendResponse( channel, req.getProtocol(), req.getVersion(), 501, "Not Implemented", headers );
            return false;
        }

        // Reached only by successful SETUP and PLAY.
        return true;
    }
}
