package qpistub;

import java.io.File;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The app's backend stand-in. {@code java -cp … qpistub.Main [data.json]} serves until killed;
 * tests call {@link #start()} (idempotent; returns once listening).
 */
public final class Main {

	/** Every *Paths class's register method: add one line for a new class. */
	static final List<Consumer<Server>> PATHS = Arrays.asList(
			CorePaths::register,
			FilePaths::register,
			MaintainPaths::register,
			ChatPaths::register,
			QpiTaskPaths::register,
			EquipmentPaths::register,
			QpiPaths::register,
			FeedbackPaths::register,
			StorePaths::register,
			FieldPaths::register,
			ParcelsPaths::register,
			HomePaths::register
	);

	private static Server server;

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? args[0] : null);
		System.out.println("qpistub: listening on 127.0.0.1 ports " + Arrays.toString(Server.PORTS)
				+ (s == null ? " (already running)" : ", data in " + s.store.dir));
		if (s != null) {
			Rooms.start(s.store);
			Thread.currentThread().join();
		}
	}

	/** Starts with the data file of property qpistub.data, else stubs/server/data.json. */
	public static Server start() throws Exception {
		return start(null);
	}

	/**
	 * Starts the server once (later calls return the same one). Returns null when another stub server already
	 * holds the ports (its store is then that process's).
	 */
	public static synchronized Server start(String dataFile) throws Exception {
		if (server != null) {
			return server;
		}
		File data = dataFile != null ? new File(dataFile)
				: System.getProperty("qpistub.data") != null ? new File(System.getProperty("qpistub.data")) : find("stubs/server/data.json");
		File dir = System.getProperty("qpistub.dir") != null ? new File(System.getProperty("qpistub.dir"))
				: new File(data != null && data.getParentFile() != null ? data.getAbsoluteFile().getParentFile().getParentFile().getParentFile() : new File("."), "target/qpistub");
		Server s = new Server(new Store(data, dir));
		for (Consumer<Server> p : PATHS) {
			p.accept(s);
		}
		try {
			s.start();
		} catch (BindException e) {
			s.stop();
			if (running()) {
				return null;
			}
			throw e;
		}
		server = s;
		return s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private static boolean running() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5902/qpi/qpistub/store").openConnection();
			c.setConnectTimeout(2000);
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	private static File find(String rel) {
		for (File d = new File(".").getAbsoluteFile().toPath().normalize().toFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, rel);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}
}
