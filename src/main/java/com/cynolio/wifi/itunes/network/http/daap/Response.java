package com.cynolio.wifi.itunes.network.http.daap;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A DMAP answer of a DACP library: each tag (4 characters) to its value, a nested Response for a
 * container, a List when a container holds one tag several times (its items), a Long or (8 bytes)
 * a BigInteger for a number, a String for a text tag and the bytes for anything else. Getters of
 * a missing tag give 0, "" or an empty list.
 */
public class Response extends HashMap<String, Object> {
	/**
	 * Tags parsed as nested fields; a tag in neither set is read as a number when it has 1, 2, 4
	 * or 8 bytes, otherwise as raw bytes.
	 */
	private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("mlog", "avdb", "aply", "apso", "mlcl",
			"mlit", "cmst", "cmgt", "cmpa", "msrv", "casp"));
	private static final Set<String> STRINGS = new HashSet<String>(Arrays.asList("minm", "asar", "asal", "cann", "cana", "canl",
			"cang", "cmnm", "cmty", "cmbe", "cmte", "cmcc"));

	public static Response parse(byte[] body) {
		return parse(body, 0, body.length);
	}

	private static Response parse(byte[] body, int start, int end) {
		Response response = new Response();
		int at = start;
		// Needs a full 8-byte header; fewer bytes left at the end are dropped.
		while (at + 8 <= end) {
			String tag = new String(body, at, 4, StandardCharsets.US_ASCII);
			// Big-endian 32-bit length, e.g. 00 00 01 02 is 258.
			int length = ((body[at + 4] & 0xff) << 24) | ((body[at + 5] & 0xff) << 16) | ((body[at + 6] & 0xff) << 8) | (body[at + 7] & 0xff);
			int from = at + 8;
			// A length that runs past the end is cut at the end, and the loop then stops.
			int to = Math.min(end, from + length);
			Object value;
			if (CONTAINERS.contains(tag)) {
				value = parse(body, from, to);
			} else if (STRINGS.contains(tag)) {
				value = new String(body, from, to - from, StandardCharsets.UTF_8);
			} else if (length == 1 || length == 2 || length == 4 || length == 8) {
				BigInteger number = new BigInteger(1, Arrays.copyOfRange(body, from, to));
				// 8-byte values stay BigInteger, so ids above Long.MAX_VALUE keep their unsigned
				// value.
				value = length == 8 ? number : (Object) number.longValue();
			} else {
				value = Arrays.copyOfRange(body, from, to);
			}
			response.add(tag, value);
			at = to;
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	private void add(String tag, Object value) {
		// A repeated tag turns into Items, in the order the values arrive.
		Object before = get(tag);
		if (before == null) {
			put(tag, value);
		} else if (before instanceof Items) {
			((Items) before).add(value);
		} else {
			Items items = new Items();
			items.add(before);
			items.add(value);
			put(tag, items);
		}
	}

	/** Several values under one tag. */
	private static class Items extends ArrayList<Object> {
	}

	public long getNumberLong(String tag) {
		Object value = get(tag);
		// A BigInteger gives its low 64 bits here, so an 8-byte id can come out negative.
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** The number as read: its toString() is the decimal value (an 8-byte id stays unsigned). */
	public Number getNumber(String tag) {
		Object value = get(tag);
		return value instanceof Number ? (Number) value : Long.valueOf(0);
	}

	public String getString(String tag) {
		Object value = get(tag);
		return value instanceof String ? (String) value : "";
	}

	public Response getNested(String tag) {
		Object value = get(tag);
		return value instanceof Response ? (Response) value : new Response();
	}

	public byte[] getRaw(String tag) {
		Object value = get(tag);
		return value instanceof byte[] ? (byte[]) value : new byte[0];
	}

	/** The items of a listing container (mlcl): each mlit, whether there is one or several. */
	public List<Response> findArray(String tag) {
		List<Response> items = new ArrayList<Response>();
		Object value = get(tag);
		// A single item is stored bare and several as Items; both read as a list, and values that
		// are not a Response are dropped.
		for (Object item : value instanceof Items ? (Items) value : value != null ? Collections.singletonList(value) : Collections.emptyList()) {
			if (item instanceof Response) {
				items.add((Response) item);
			}
		}
		return items;
	}

	/** A DMAP field of a request body: the tag, the length and the text. */
	public static byte[] field(String tag, String text) {
		return field(tag, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A DMAP field: the tag, the length and the value (a container's value is its fields). */
	public static byte[] field(String tag, byte[] value) {
		// copyOf pads the 4 tag bytes with zeros to the full size; the tag must be 4 ASCII
		// characters.
		byte[] field = Arrays.copyOf(tag.getBytes(StandardCharsets.US_ASCII), 8 + value.length);
		// The length is written big-endian: 258 gives 00 00 01 02.
		field[4] = (byte) (value.length >>> 24);
		field[5] = (byte) (value.length >>> 16);
		field[6] = (byte) (value.length >>> 8);
		field[7] = (byte) value.length;
		System.arraycopy(value, 0, field, 8, value.length);
		return field;
	}
}
