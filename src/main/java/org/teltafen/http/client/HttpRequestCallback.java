package org.teltafen.http.client;

import org.teltafen.http.HttpRequest;
import org.teltafen.http.HttpResponse;

/**
 * The callback declaration to receive the response.
 * The caller should check the response code and determine whether it is success or not.
 * 
 *
 */
public interface HttpRequestCallback {
	
	void onComplete(HttpRequest req, HttpResponse res);
	/**
	 * Called on the worker thread, even after onComplete itself has thrown.
	 */
	void onFailure(HttpRequest req, Throwable throwable);

}
