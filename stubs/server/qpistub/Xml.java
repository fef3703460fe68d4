package qpistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** Small XML writing helpers: the store's records use the parsers' tag names, so a record becomes its elements. */
public final class Xml {

	public static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private Xml() {
	}

	public static String esc(Object v) {
		if (v == null) {
			return "";
		}
		String s = v instanceof JsonElement ? Store.str((JsonElement) v) : String.valueOf(v);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** {@code <tag>value</tag>} */
	public static String el(String tag, Object value) {
		return "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	/** {@code <tag>} then each primitive field of the record as an element, then {@code </tag>}. */
	public static String rec(String tag, JsonObject o) {
		StringBuilder sb = new StringBuilder("<").append(tag).append('>');
		fields(sb, o);
		return sb.append("</").append(tag).append('>').toString();
	}

	/** Each primitive field of the record as an element. */
	public static StringBuilder fields(StringBuilder sb, JsonObject o) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			if (e.getValue().isJsonPrimitive() || e.getValue().isJsonNull()) {
				sb.append(el(e.getKey(), e.getValue()));
			}
		}
		return sb;
	}

	/** {@code <outer>} with one {@code <tag>} element per record {@code </outer>}. */
	public static String list(String outer, String tag, Iterable<JsonObject> records) {
		StringBuilder sb = new StringBuilder("<").append(outer).append('>');
		for (JsonObject o : records) {
			sb.append(rec(tag, o));
		}
		return sb.append("</").append(outer).append('>').toString();
	}
}
