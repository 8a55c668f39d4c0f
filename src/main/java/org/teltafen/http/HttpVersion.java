/*
 * Stores a major and minor version number; after construction only the minor can be changed.
 */
package org.teltafen.http;

/**
 * Protocol version, e.g. 1.1.
 */
public class HttpVersion {

	private int major;

	private int minor;

	public HttpVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}
}
