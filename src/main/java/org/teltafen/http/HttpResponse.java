package org.teltafen.http;

/**
 * A response: code (0 until parsed) and reason beside the message's protocol, version, headers
 * and content.
 */
public class HttpResponse extends HttpMessage {

	private int code;

	private String reason;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
