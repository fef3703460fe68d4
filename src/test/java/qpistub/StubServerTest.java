package qpistub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Xml;

import com.talvifen.net.ServerAddress;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** The backend stand-in, reached through the app's address setting: login replies and the file server's headers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StubServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("qpi.server.host", "127.0.0.1");
		Main.start();
	}

	/** The login reply's elements (user fields and resultCode), read with the platform's pull parser as XmlParseTool does. */
	private static Map<String, String> login(String account, String password) throws Exception {
		URL url = new URL(ServerAddress.resolve("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_terminalUserLoginTI.do?userAccount="
				+ account + "&password=" + password + "&version=1&platform=1"));
		Map<String, String> m = new HashMap<>();
		try (InputStream in = url.openStream()) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && !p.getName().equals("root") && !p.getName().equals("user")) {
					m.put(p.getName(), p.nextText());
				}
			}
		}
		return m;
	}

	@Test
	public void loginChecksThePasswordAgainstTheDataFile() throws Exception {
		Map<String, String> ok = login("demo", "demo123");
		assertEquals("0", ok.get("resultCode"));
		assertEquals("1001", ok.get("userid"));
		assertEquals(true, Math.abs(Long.parseLong(ok.get("currTime")) - System.currentTimeMillis()) < 60000);

		Map<String, String> bad = login("demo", "nope");
		assertEquals("5", bad.get("resultCode"));
		assertNull(bad.get("userid"));
	}

	@Test
	public void fileServerStoresAnUploadAndReturnsItByHeaders() throws Exception {
		URL servlet = new URL(ServerAddress.resolve("http://203.0.113.10:5903/filemanager/FileUploadAndDownloadServlet"));
		HttpURLConnection up = (HttpURLConnection) servlet.openConnection();
		up.setDoOutput(true);
		up.setRequestMethod("POST");
		up.addRequestProperty("type", "1");
		up.addRequestProperty("range", "0");
		up.addRequestProperty("fileid", "test-file-1");
		up.addRequestProperty("filename", "note.txt");
		up.setChunkedStreamingMode(4);
		try (OutputStream out = up.getOutputStream()) {
			out.write("hello stub".getBytes("UTF-8"));
		}
		assertEquals(true, new String(up.getInputStream().readAllBytes(), "UTF-8").contains("<resultCode>0</resultCode>"));

		HttpURLConnection down = (HttpURLConnection) servlet.openConnection();
		down.addRequestProperty("type", "0");
		down.addRequestProperty("range", "6");
		down.addRequestProperty("fileid", "test-file-1");
		down.addRequestProperty("blocksize", "1024");
		assertEquals("stub", new String(down.getInputStream().readAllBytes(), "UTF-8"));
		// DownloadTask compares the header names with equals, so their case must be kept
		Map<String, List<String>> h = down.getHeaderFields();
		assertEquals("[1]", String.valueOf(h.get("isEnd")));
		assertEquals("[0]", String.valueOf(h.get("resultcode")));
		assertEquals("[note.txt]", String.valueOf(h.get("filename")));
	}
}
