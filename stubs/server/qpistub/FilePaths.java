package qpistub;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file server on 5903 (/filemanager/FileUploadAndDownloadServlet), by the header protocol of FileUploader and
 * DownloadTask: type 0 download (range, fileid, blocksize → body, headers isEnd, filename, resultcode), type 1 upload
 * (range, totalsize, fileid, filecreatetime, filename, body → XML resultCode), type 3 uploaded size (plain number).
 * Bytes are kept under the store's files folder; each file's name and sizes in the store's "files" list.
 */
public final class FilePaths {

	private FilePaths() {
	}

	public static void register(Server s) {
		s.on(5903, "/filemanager/FileUploadAndDownloadServlet", FilePaths::handle);
		s.on(5903, "/MQTTProxy/redis_Redis_device.do", r -> {
			CorePaths.keep(r, "deviceStates");
			r.json("{\"result\":\"1\"}");
		});
	}

	public static void handle(Req r) throws IOException {
		String type = r.header("type");
		String fileId = r.header("fileid");
		if (fileId == null || fileId.isEmpty()) {
			fileId = r.header("filename");
		}
		if ("1".equals(type)) {
			upload(r, fileId);
		} else if ("3".equals(type)) {
			r.text(fileId == null ? "0" : String.valueOf(r.store.file(fileId).length()));
		} else if ("0".equals(type)) {
			download(r, fileId);
		} else {
			r.send(400, "unknown type " + type);
		}
	}

	static void upload(Req r, String fileId) throws IOException {
		if (fileId == null || fileId.isEmpty()) {
			r.xml("<response>" + Xml.el("resultCode", "1") + "</response>");
			return;
		}
		long range = num(r.header("range"));
		byte[] bytes = r.body();
		File f = r.store.file(fileId);
		synchronized (FilePaths.class) {
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				raf.setLength(Math.min(raf.length(), range));
				raf.seek(range);
				raf.write(bytes);
			}
			JsonObject meta = Store.rec("fileid", fileId, "filename", nz(r.header("filename"), fileId),
					"totalsize", nz(r.header("totalsize"), ""), "filecreatetime", nz(r.header("filecreatetime"), ""),
					"fromusername", nz(r.header("fromusername"), ""), "tousername", nz(r.header("tousername"), ""));
			r.store.put("files", "fileid", meta);
		}
		r.xml("<response>" + Xml.el("resultCode", "0") + "</response>");
	}

	static void download(Req r, String fileId) throws IOException {
		File f = fileId == null ? null : r.store.file(fileId);
		if (f == null || !f.isFile()) {
			r.rawHeader("resultcode", "3");
			r.rawHeader("isEnd", "1");
			r.send(200, new byte[0], "application/octet-stream", false);
			return;
		}
		long range = num(r.header("range"));
		long block = num(r.header("blocksize"));
		long len = f.length();
		long n = Math.max(0, Math.min(block > 0 ? block : len, len - range));
		byte[] bytes = new byte[(int) n];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(Math.min(range, len));
			raf.readFully(bytes);
		}
		JsonObject meta = r.store.one("files", "fileid", fileId);
		r.rawHeader("resultcode", "0");
		r.rawHeader("isEnd", range + n >= len ? "1" : "0");
		r.rawHeader("filename", nz(Store.str(meta, "filename"), fileId));
		r.send(200, bytes, "application/octet-stream", false);
	}

	/** A file's bytes by plain GET (a voice message's address, a video document's file), or 404. */
	static void plain(Req r, File f, String contentType) throws IOException {
		if (f == null || !f.isFile()) {
			r.send(404, "no file at " + r.path());
			return;
		}
		r.send(200, java.nio.file.Files.readAllBytes(f.toPath()), contentType, false);
	}

	static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String nz(String s, String dflt) {
		return s == null || s.isEmpty() ? dflt : s;
	}
}
