/*
 * Stores HTTP headers for lookup by name regardless of case while keeping insertion order and each
 * header's first spelling. The lowercase-keyed map and the ordered list hold the same HttpHeader
 * objects, so setting an existing name updates its value in place and keeps its position and
 * spelling. Iteration follows the list, and clear empties both collections together.
 */
package org.teltafen.http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * HTTP headers.
 */
public class HttpHeaders implements Iterable<HttpHeaders.HttpHeader> {

	/** Serial version id. */
	private static final long serialVersionUID = -5932385505343609534L;

	/** Map of headers (case-insensitive). */
	private Map<String, HttpHeader> map = new TreeMap<String, HttpHeader>();

	/** List of headers in the order set. */
	private List<HttpHeader> list = new LinkedList<HttpHeader>();

	/** Formatter. */
	private DateFormat format = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	{
		// GMT makes formatted dates end in "GMT", as HTTP dates require.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public String get(Object key) {
		HttpHeader header = map.get(key.toString().toLowerCase());
		return header != null ? header.getValue() : null;
	}

	/**
	 * set("Content-Type", "a") then set("content-type", "b") leaves one entry named Content-Type
	 * with value b.
	 */
	public HttpHeaders set(String key, String value) {
		HttpHeader header = map.get(key.toString().toLowerCase());
		if (header == null) {
			header = new HttpHeader(key, value);
			list.add(header);
			map.put(key.toLowerCase(), header);
		} else
			header.setValue(value);

		return this;
	}

	/**
	 * Formatted in GMT with English day and month names, as HTTP dates are.
	 */
	public HttpHeaders set(String key, Date date) {
		return set(key, format.format(date));
	}

	public HttpHeaders clear() {
		list.clear();
		map.clear();
		return this;
	}

	@Override
	public Iterator<HttpHeader> iterator() {
		return list.iterator();
	}

	public class HttpHeader {

		/** Name of the header. */
		private String name;

		/** Header value. */
		private String value;

		private HttpHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		/**
		 * Only the stored name changes; the map key stays the old lowercase name, so lookups still
		 * use it.
		 */
		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
