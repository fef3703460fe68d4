package qpistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * The backend's data: the data file's JSON object, one array of records per name ("users", "projects" …),
 * kept in memory while the server runs. What the app posts is added here; later downloads read it back.
 * Uploaded file bytes live under {@link #dir}/files.
 */
public final class Store {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public final JsonObject root;
	public final File dir;
	/** The data file's folder: files the data names (a document's video) are read from there. */
	public final File dataDir;
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 1000000000L * 10);

	public Store(File dataFile, File dir) throws IOException {
		this.root = dataFile != null && dataFile.isFile()
				? new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
				: new JsonObject();
		this.dir = dir;
		this.dataDir = dataFile != null ? dataFile.getAbsoluteFile().getParentFile() : new File(".");
		new File(dir, "files").mkdirs();
	}

	/** The records under {@code name} (created empty when the data file has none). */
	public synchronized JsonArray array(String name) {
		JsonElement e = root.get(name);
		if (e == null || !e.isJsonArray()) {
			e = new JsonArray();
			root.add(name, e);
		}
		return e.getAsJsonArray();
	}

	/** The records under {@code name} that match. */
	public synchronized List<JsonObject> where(String name, Predicate<JsonObject> p) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : array(name)) {
			if (e.isJsonObject() && (p == null || p.test(e.getAsJsonObject()))) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	public List<JsonObject> all(String name) {
		return where(name, null);
	}

	/** The records whose field {@code key} equals {@code value}. */
	public List<JsonObject> by(String name, String key, String value) {
		return where(name, o -> value != null && value.equals(str(o, key)));
	}

	/** The first record whose field {@code key} equals {@code value}, or null. */
	public JsonObject one(String name, String key, String value) {
		List<JsonObject> l = by(name, key, value);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Adds a record, replacing one with the same {@code key} value when key is given. */
	public synchronized JsonObject put(String name, String key, JsonObject rec) {
		JsonArray a = array(name);
		if (key != null && rec.has(key)) {
			for (int i = 0; i < a.size(); i++) {
				if (a.get(i).isJsonObject() && str(rec, key).equals(str(a.get(i).getAsJsonObject(), key))) {
					a.set(i, rec);
					return rec;
				}
			}
		}
		a.add(rec);
		return rec;
	}

	/** A new id, unique while the server runs. */
	public String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	public File file(String fileId) {
		return new File(new File(dir, "files"), fileId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** The store as JSON text (for debugging: GET /qpistub/store on 5902). */
	public synchronized String dump() {
		return GSON.toJson(root);
	}

	/** A field as text ("" when absent or null). */
	public static String str(JsonObject o, String key) {
		return o == null || !o.has(key) ? "" : str(o.get(key));
	}

	public static String str(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** A record made from key/value pairs. */
	public static JsonObject rec(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}
}
