/*
 * Holds one SDP media track: its media type and payload format, the control URI used for SETUP,
 * and the client RTP and RTCP port pair. It also keeps the latest RTP sequence number and
 * timestamp, which RtspStream overwrites on each RTP frame. The interleaved and paused flags are
 * only stored here.
 */
package org.teltafen.rtsp;

import java.net.URI;

public class RtspTrack {

	public enum Type {
		VIDEO, AUDIO
	}

	private URI control;

	private int rtpPort;

	private int rtcpPort;

	private boolean interleaved = false;

	/**
	 * Unsigned 16-bit RTP sequence number, 0 to 65535.
	 */
	private int sequence;

	/**
	 * Unsigned 32-bit RTP timestamp, kept in a long so it never goes negative.
	 */
	private long timestamp;

	/**
	 * Null for media that is neither video nor audio.
	 */
	private Type type;

	/**
	 * RTP payload type from the m= line. It stays 0 unless the protocol is RTP/AVP.
	 */
	private int format;

	private boolean paused = true;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public URI getControl() {
		return control;
	}

	public void setControl(URI control) {
		this.control = control;
	}

	public int getRtpPort() {
		return rtpPort;
	}

	public void setRtpPort(int rtpPort) {
		this.rtpPort = rtpPort;
	}

	public int getRtcpPort() {
		return rtcpPort;
	}

	public void setRtcpPort(int rtcpPort) {
		this.rtcpPort = rtcpPort;
	}

	public boolean isInterleaved() {
		return interleaved;
	}

	public void setInterleaved(boolean interleaved) {
		this.interleaved = interleaved;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
