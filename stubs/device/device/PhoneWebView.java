package device;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's browser in a WebView: a page is fetched over HTTP from the address the app gives (its spaces and other
 * characters a URL may not hold escaped, as a browser sends them), on a thread of its own; the WebViewClient hears
 * onPageStarted, then, once the page is in, the WebChromeClient its title and onPageFinished follows, on the main thread.
 * Back and forward walk the pages loaded, reload fetches the page again. The screen shows the page's title and text
 * ({@link #shown}). Scripts do not run. No app logic.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

	private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
	private static final Pattern HIDDEN = Pattern.compile("(?is)<(head|script|style)[^>]*>.*?</\\1>");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=[\"']?([\\w-]+)");

	@RealObject
	private WebView real;
	private volatile String title;
	private volatile String text;
	private int loads;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loadUrl(url, new HashMap<>());
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		pushEntryToHistory(url);
		fetch(url, headers);
	}

	@Implementation
	@Override
	protected void reload() {
		super.reload();
		fetch(getOriginalUrl(), getLastAdditionalHttpHeaders());
	}

	@Implementation
	@Override
	protected void goBack() {
		walk(super::goBack);
	}

	@Implementation
	@Override
	protected void goForward() {
		walk(super::goForward);
	}

	/** A step through the pages loaded: the page it lands on is fetched again, as a browser shows it. */
	private void walk(Runnable step) {
		String before = getOriginalUrl();
		step.run();
		if (!Objects.equals(before, getOriginalUrl())) {
			fetch(getOriginalUrl(), null);
		}
	}

	@Implementation
	@Override
	protected String getTitle() {
		return title != null ? title : super.getTitle();
	}

	/** Fetches the page on a thread of its own and shows it on the main thread, as a browser does. */
	private void fetch(String url, Map<String, String> headers) {
		Handler main = new Handler(Looper.getMainLooper());
		int load = ++loads;
		main.post(() -> {
			if (getWebViewClient() != null) {
				getWebViewClient().onPageStarted(real, url, null);
			}
		});
		Thread t = new Thread(() -> {
			String html;
			int error = 0;
			try {
				html = get(url, headers);
			} catch (IOException | RuntimeException e) {
				html = "<html><head><title>Webpage not available</title></head><body>" + url + ": " + e + "</body></html>";
				error = WebViewClient.ERROR_CONNECT;
			}
			String page = html;
			int failed = error;
			main.post(() -> {
				if (load != loads) {
					return; // a newer load took its place
				}
				Matcher m = TITLE.matcher(page);
				title = m.find() ? Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_COMPACT).toString().trim() : url;
				text = Html.fromHtml(HIDDEN.matcher(page).replaceAll(""), Html.FROM_HTML_MODE_COMPACT).toString();
				real.invalidate();
				WebViewClient client = getWebViewClient();
				if (failed != 0 && client != null) {
					client.onReceivedError(real, failed, "net::ERR_CONNECTION_REFUSED", url);
				}
				if (getWebChromeClient() != null) {
					getWebChromeClient().onReceivedTitle(real, title);
					getWebChromeClient().onProgressChanged(real, 100);
				}
				if (client != null) {
					client.onPageFinished(real, url);
				}
			});
		}, "webview-fetch");
		t.setDaemon(true);
		t.start();
	}

	private static String get(String address, Map<String, String> headers) throws IOException {
		URL u = new URL(address);
		String url;
		try {
			url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		if (headers != null) {
			headers.forEach(c::setRequestProperty);
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
			Matcher m = CHARSET.matcher(String.valueOf(c.getContentType()));
			Charset cs = StandardCharsets.UTF_8;
			if (m.find() && Charset.isSupported(m.group(1))) {
				cs = Charset.forName(m.group(1));
			}
			return new String(bytes, cs);
		}
	}

	/** What the screen shows of a WebView: ' "title"' and the page's text, a line each ("" for any other view). */
	static String shown(View v, String indent) {
		if (!(v instanceof WebView) || !(Shadow.extract(v) instanceof PhoneWebView)) {
			return "";
		}
		PhoneWebView page = Shadow.extract(v);
		if (page.text == null) {
			return " (" + (page.getOriginalUrl() == null ? "blank" : "loading " + page.getOriginalUrl()) + ")";
		}
		StringBuilder sb = new StringBuilder(" \"" + page.title + "\"");
		for (String line : page.text.split("\n")) {
			if (!line.trim().isEmpty()) {
				sb.append('\n').append(indent).append("  | ").append(line.trim());
			}
		}
		return sb.toString();
	}
}
