package qpistub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** One request: its parameters (query and form body), headers and body, and the ways to answer it. */
public final class Req {

	private static final Gson GSON = new Gson();

	public final Server server;
	public final Store store;
	public final int port;
	public final HttpExchange ex;
	private byte[] body;
	private Map<String, String> params;
	private boolean sent;

	Req(Server server, int port, HttpExchange ex) {
		this.server = server;
		this.store = server.store;
		this.port = port;
		this.ex = ex;
	}

	public String path() {
		return ex.getRequestURI().getPath();
	}

	public String method() {
		return ex.getRequestMethod();
	}

	/** A request header (any case). */
	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	public byte[] body() throws IOException {
		if (body == null) {
			body = ex.getRequestBody().readAllBytes();
		}
		return body;
	}

	/** The query's and, for a form post, the body's parameters. */
	public Map<String, String> params() throws IOException {
		if (params == null) {
			params = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), params);
			String ct = header("Content-Type");
			if ("POST".equalsIgnoreCase(method()) && (ct == null || ct.contains("form-urlencoded"))) {
				parse(new String(body(), StandardCharsets.UTF_8), params);
			}
		}
		return params;
	}

	/** A parameter, or "" when absent. */
	public String p(String name) throws IOException {
		String v = params().get(name);
		return v == null ? "" : v;
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				into.put(k, v);
			}
		}
	}

	boolean sent() {
		return sent;
	}

	/** XML; gzip-compressed when the client asked for gzip (XmlParseTool's helpers unwrap it). */
	public void xml(String xml) throws IOException {
		if (!xml.startsWith("<?xml")) {
			xml = Xml.HEADER + xml;
		}
		String ae = header("Accept-Encoding");
		send(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml;charset=UTF-8", ae != null && ae.contains("gzip"));
	}

	/** JSON, never compressed (ApiClient reads the body as text). A String is sent as it is, anything else through Gson. */
	public void json(Object o) throws IOException {
		String s = o instanceof String ? (String) o : o instanceof JsonElement ? o.toString() : GSON.toJson(o);
		send(200, s.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8", false);
	}

	public void text(String s) throws IOException {
		send(200, s.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8", false);
	}

	public void html(String s) throws IOException {
		send(200, s.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8", false);
	}

	public void send(int status, String s) throws IOException {
		send(status, s.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8", false);
	}

	public void send(int status, byte[] bytes, String contentType, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(bytes);
			}
			bytes = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		sent = true;
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	/**
	 * A response header whose name keeps its case. The JDK server writes "Isend" for "isEnd", and the code compares
	 * names with equals ("isEnd", "filename", "resultcode", "startsize"), so the name goes into the header map as given.
	 */
	@SuppressWarnings("unchecked")
	public void rawHeader(String name, String value) {
		Headers h = ex.getResponseHeaders();
		try {
			Map<String, List<String>> map = (Map<String, List<String>>) UNSAFE.getObject(h, MAP_OFFSET);
			List<String> l = new ArrayList<>();
			l.add(value);
			map.put(name, l);
		} catch (Throwable t) {
			h.set(name, value);
		}
	}

	private static final sun.misc.Unsafe UNSAFE;
	private static final long MAP_OFFSET;

	static {
		sun.misc.Unsafe u = null;
		long off = -1;
		try {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			u = (sun.misc.Unsafe) f.get(null);
			off = u.objectFieldOffset(Headers.class.getDeclaredField("map"));
		} catch (Throwable t) {
			System.err.println("qpistub: response header names will be normalized: " + t);
		}
		UNSAFE = u;
		MAP_OFFSET = off;
	}
}
