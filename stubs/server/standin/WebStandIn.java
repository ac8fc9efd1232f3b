/*
 * Stand-in for the dispatch service's web server (NOT the real server), for tests and local runs
 * only. On loopback it serves:
 *   /taxiandroid/                 the update folder's files, and taxiandroid.ver made from them
 *                                 (version line, then "name md5 size" lines);
 *   /autocabinet/<page>           a small page for each cabinet page the app opens;
 *   /autocabinet/uploadlog        the log upload (POST), whose bodies it keeps;
 *   /license                      the licence agreement page.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebStandIn {

	private static final String MANIFEST = "taxiandroid.ver";

	private static final Map<String, String> PAGES = Map.of(
			"news", "Новости",
			"newtp", "Смена тарифного плана",
			"fullnews", "Новость",
			"payment_welcome", "Пополнение баланса",
			"dynkoefdetails", "Повышающий коэффициент",
			"features", "Новые возможности",
			"register_phone", "Регистрация телефона");

	private final HttpServer server;
	private final Path folder;
	private final String version;
	private final List<String> requests = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();

	/**
	 * Listens on the loopback port (0 = any free port). folder holds the files served under
	 * /taxiandroid/ (it may be missing: then none); version is the first line of taxiandroid.ver.
	 */
	public WebStandIn(int port, Path folder, String version) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.version = version;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/taxiandroid/", this::update);
		server.createContext("/autocabinet/", this::cabinet);
		server.createContext("/license", ex -> {
			note(ex);
			reply(ex, 200, page("Лицензионное соглашение", "Условия использования программы. Нажмите «Принять», чтобы продолжить."));
		});
		server.start();
		log("listening on " + server.getAddress() + ", update folder " + this.folder + ", version " + version);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL of the cabinet pages and the log upload (the app's LIMETAXIPATH). */
	public String getUrl() {
		return "http://localhost:" + getPort();
	}

	public void stop() {
		server.stop(0);
		log("stopped");
	}

	/** Method and path of every request so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The bodies of the log uploads so far. */
	public List<String> uploadedLogs() {
		synchronized (uploads) {
			return new ArrayList<>(uploads);
		}
	}

	private void update(HttpExchange ex) throws IOException {
		note(ex);
		String name = ex.getRequestURI().getPath().substring("/taxiandroid/".length());
		if (name.equals(MANIFEST)) {
			reply(ex, 200, "text/plain; charset=utf-8", manifest().getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path file = folder.resolve(name).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			reply(ex, 404, page("Не найдено", name));
			return;
		}
		reply(ex, 200, "application/octet-stream", Files.readAllBytes(file));
	}

	/** The version line, then "name md5 size" for each file of the folder. */
	private String manifest() throws IOException {
		StringBuilder sb = new StringBuilder(version).append('\n');
		if (!Files.isDirectory(folder)) {
			return sb.toString();
		}
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				String name = folder.relativize(file).toString().replace('\\', '/');
				if (name.equals(MANIFEST) || name.contains(" ")) {
					continue;
				}
				byte[] bytes = Files.readAllBytes(file);
				sb.append(name).append(' ').append(md5(bytes)).append(' ').append(bytes.length).append('\n');
			}
		}
		return sb.toString();
	}

	private void cabinet(HttpExchange ex) throws IOException {
		note(ex);
		String name = ex.getRequestURI().getPath().substring("/autocabinet/".length());
		if (name.equals("uploadlog")) {
			if (!ex.getRequestMethod().equals("POST")) {
				reply(ex, 405, page("Ошибка", "Нужен POST"));
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (uploads) {
				uploads.add(body);
			}
			log("log upload, " + body.length() + " characters");
			reply(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String title = PAGES.get(name);
		if (title == null) {
			reply(ex, 404, page("Не найдено", name));
			return;
		}
		String query = ex.getRequestURI().getQuery();
		reply(ex, 200, page(title, "Страница личного кабинета «" + title + "»" + (query == null ? "" : " (" + query + ")") + "."));
	}

	private void note(HttpExchange ex) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		synchronized (requests) {
			requests.add(line);
		}
		log(line);
	}

	private static byte[] page(String title, String text) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		reply(ex, code, "text/html; charset=utf-8", body);
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String text) {
		System.out.println("[web] " + text);
	}
}
