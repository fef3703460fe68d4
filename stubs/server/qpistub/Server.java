package qpistub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The stand-in backend's HTTP side: one JDK HttpServer per port on 127.0.0.1, and a table of paths.
 * A *Paths class registers its paths with {@link #on} (or {@link #qpi} for the main /qpi/ service on 5902).
 */
public final class Server {

	/** The ports the code's server addresses name. */
	public static final int[] PORTS = {5902, 5903, 5700, 5802, 9090};

	public interface Handler {
		void handle(Req r) throws Exception;
	}

	public final Store store;
	private final Map<String, Handler> exact = new LinkedHashMap<>();
	private final List<Object[]> prefixes = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();

	public Server(Store store) {
		this.store = store;
	}

	/** Answers {@code path} on {@code port}; a path ending in '*' answers every path that starts with the rest. */
	public synchronized void on(int port, String path, Handler h) {
		path = path.replaceAll("/{2,}", "/"); // as requests are matched
		if (path.endsWith("*")) {
			prefixes.add(new Object[]{port, path.substring(0, path.length() - 1), h});
		} else {
			exact.put(port + " " + path, h);
		}
	}

	/** Answers http://host:5902/qpi/{name}. */
	public void qpi(String name, Handler h) {
		on(5902, "/qpi/" + name, h);
	}

	synchronized Handler find(int port, String path) {
		Handler h = exact.get(port + " " + path);
		if (h != null) {
			return h;
		}
		Handler best = null;
		int bestLen = -1;
		for (Object[] p : prefixes) {
			String pre = (String) p[1];
			if ((Integer) p[0] == port && path.startsWith(pre) && pre.length() > bestLen) {
				best = (Handler) p[2];
				bestLen = pre.length();
			}
		}
		return best;
	}

	void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		for (int port : PORTS) {
			HttpServer hs = HttpServer.create(new InetSocketAddress(loopback, port), 50);
			hs.createContext("/", ex -> {
				Req r = new Req(this, port, ex);
				try {
					// a servlet container answers a doubled slash as one (the code names …/qpi//page/…)
					Handler h = find(port, ex.getRequestURI().getPath().replaceAll("/{2,}", "/"));
					if (h == null) {
						System.err.println("qpistub: no path " + port + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
						r.send(404, "not answered by stubs/server: " + ex.getRequestURI().getPath());
					} else {
						h.handle(r);
						if (!r.sent()) {
							r.text("");
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
					if (!r.sent()) {
						r.send(500, String.valueOf(t));
					}
				} finally {
					ex.close();
				}
			});
			hs.setExecutor(Executors.newCachedThreadPool(run -> {
				Thread t = new Thread(run, "qpistub-" + port);
				t.setDaemon(true);
				return t;
			}));
			hs.start();
			servers.add(hs);
		}
	}

	void stop() {
		for (HttpServer hs : servers) {
			hs.stop(0);
		}
		servers.clear();
	}
}
