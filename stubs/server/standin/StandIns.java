/*
 * Starts the stand-ins for the dispatch server and its web server (NOT the real servers) on
 * loopback, in-process for tests and the start (StandIns.start(...), stop()), or alone through
 * main, which reads DispatchStandIn commands from stdin.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandIns implements AutoCloseable {

	public static final Path DATA = Paths.get("stubs/server/dispatch.properties");
	public static final Path UPDATES = Paths.get("stubs/server/taxiandroid");

	public final WebStandIn web;
	public final DispatchStandIn dispatch;

	private StandIns(WebStandIn web, DispatchStandIn dispatch) {
		this.web = web;
		this.dispatch = dispatch;
	}

	/**
	 * Starts both, each with fresh state (ports 0 = any free port); the dispatch stand-in sends the
	 * web stand-in's URL as the cabinet and log upload base.
	 */
	public static StandIns start(int dispatchPort, int webPort, Path dataFile, Path updateFolder, String version) throws IOException {
		WebStandIn web = new WebStandIn(webPort, updateFolder, version);
		try {
			return new StandIns(web, new DispatchStandIn(dispatchPort, dataFile, web.getUrl()));
		} catch (IOException e) {
			web.stop();
			throw e;
		}
	}

	public void stop() {
		dispatch.stop();
		web.stop();
	}

	@Override
	public void close() {
		stop();
	}

	/** The app's versionName from the manifest, which the update list announces by default. */
	static String manifestVersion() throws IOException {
		Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"")
				.matcher(Files.readString(Paths.get("src/main/AndroidManifest.xml"), StandardCharsets.UTF_8));
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Arguments: DISPATCH_PORT WEB_PORT [DATA_FILE [UPDATE_FOLDER [VERSION]]], run from the project
	 * root. Then one command a line on stdin (see DispatchStandIn.command); "quit" stops.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: StandIns DISPATCH_PORT WEB_PORT [DATA_FILE [UPDATE_FOLDER [VERSION]]]");
			return;
		}
		StandIns s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? Paths.get(args[2]) : DATA,
				args.length > 3 ? Paths.get(args[3]) : UPDATES,
				args.length > 4 ? args[4] : manifestVersion());
		System.out.println("commands: [@callsign] offer ORDER [TIMEOUT] | preoffer ORDER [TIMEOUT] | state N [ORDER] [MESSAGE] |"
				+ " msg TYPE CAPTION|TEXT | flag 0|1 | prefs | stands | drop; orderinfo ORDER [KEY=VALUE...];"
				+ " neworder ORDER STAND [KEY=VALUE...]; take ORDER CALLSIGN; quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (line.isBlank()) {
				continue;
			}
			try {
				s.dispatch.command(line);
			} catch (RuntimeException e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		s.stop();
	}
}
