/*
 * Stand-in for the taxi dispatch server (NOT the real server), for tests and local runs only.
 * A plain TCP server on loopback that speaks the app's wire protocol through the project's packet/
 * classes: it reads each frame with PacketRegistry, answers every request the client waits for with
 * the class the client expects, computed from the request, its own state and a small data file
 * (dispatch.properties), and pushes server-initiated events given as commands (see command()).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rhen.taxiandroid.packet.*;

public class DispatchStandIn {

	/** One packet the stand-in received: its decoded class and its key/value body (empty for binary bodies). */
	public static final class Received {
		public final int callSign;
		public final Packet packet;
		public final PreferenceStore values;

		Received(int callSign, Packet packet, PreferenceStore values) {
			this.callSign = callSign;
			this.packet = packet;
			this.values = values;
		}

		@Override
		public String toString() {
			return callSign + " " + packet.getClass().getSimpleName() + " " + values;
		}
	}

	private static final class Driver {
		final int callSign;
		String password = "";
		final List<String[]> vehicles = new ArrayList<>(); // id, name
		final List<String[]> crew = new ArrayList<>(); // id, name, pin
		boolean shiftClosed;
		int state;
		int orderId;
		String message = "";
		boolean meetOrders;
		int stand; // 0 = on no stand
		List<PhotoRecord> photoVerdicts; // the dispatcher's verdict on the last photos sent, null = none yet
		final Set<Integer> finishStands = new TreeSet<>();

		Driver(int callSign) {
			this.callSign = callSign;
		}
	}

	private static final class Stand {
		int id;
		String name;
		int district;
		int color;
		final List<Integer> queue = new ArrayList<>();
	}

	private static final class Order {
		int id;
		String kind = "free"; // free, predvar, history
		int stand;
		int driver; // call sign of the driver who took it, 0 = nobody
		int reservedBy; // call sign of the driver who reserved it (predvar), 0 = nobody
		final Map<String, String> fields = new LinkedHashMap<>(); // OrderRecord keys without index
	}

	private static final class Conn {
		final Socket socket;
		final DataOutputStream out;
		Driver driver;
		final Map<Integer, String> offers = new HashMap<>(); // order id -> offer action
		ByteArrayOutputStream[] photos = new ByteArrayOutputStream[0];

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		int callSign() {
			return driver == null ? 0 : driver.callSign;
		}
	}

	private final Map<Integer, Driver> drivers = new TreeMap<>();
	private final Map<Integer, District> districts = new TreeMap<>();
	private final Map<Integer, Stand> stands = new TreeMap<>();
	private final List<Tariff> tariffs = new ArrayList<>();
	private final Map<Integer, Order> orders = new TreeMap<>();
	private final List<String[]> messages = new ArrayList<>(); // date, title, body
	private final List<String> photoHints = new ArrayList<>();
	private final List<String> photoReasons = new ArrayList<>(); // per hint: why the dispatcher rejects it, "" = accepted
	private final Map<String, String> prefs = new LinkedHashMap<>();
	private String photoText = "";
	private String photoDelay = "";
	private String creditText = "";

	private final Map<String, Integer> sessions = new HashMap<>(); // session key -> call sign
	private int sessionCounter;
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final List<Received> received = new ArrayList<>();
	private final Map<Class<?>, Integer> awaited = new HashMap<>();

	private final ServerSocket serverSocket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Loads the data file and listens on the loopback port (0 = any free port).
	 * cabinetUrl is sent as LIMETAXIPATH (base of the cabinet pages and the log upload) unless the
	 * data file sets it; null leaves it to the data file.
	 */
	public DispatchStandIn(int port, Path dataFile, String cabinetUrl) throws IOException {
		load(dataFile);
		if (cabinetUrl != null && !prefs.containsKey("LIMETAXIPATH")) {
			prefs.put("LIMETAXIPATH", cabinetUrl);
		}
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(this::acceptLoop, "dispatch-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		log("listening on " + serverSocket.getLocalSocketAddress() + ", data " + dataFile);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Conn c : conns) {
			close(c);
		}
		timer.shutdownNow();
		log("stopped");
	}

	/** Everything received so far, in order. */
	public List<Received> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/**
	 * Waits for the next packet of this class that no earlier call returned, or null after the
	 * timeout.
	 */
	public Received await(Class<? extends Packet> type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (received) {
			while (true) {
				int seen = awaited.getOrDefault(type, 0);
				int n = 0;
				for (Received r : received) {
					if (r.packet.getClass() == type && n++ == seen) {
						awaited.put(type, seen + 1);
						return r;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	// ---------------------------------------------------------------- data file

	private void load(Path dataFile) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		long now = System.currentTimeMillis();
		for (String key : new TreeSet<>(p.stringPropertyNames())) {
			String value = p.getProperty(key).trim();
			String[] k = key.split("\\.", 3);
			switch (k[0]) {
				case "driver": {
					Driver d = drivers.computeIfAbsent(Integer.parseInt(k[1]), Driver::new);
					switch (k[2]) {
						case "password": d.password = value; break;
						case "vehicles": d.vehicles.addAll(list(value)); break;
						case "drivers": d.crew.addAll(list(value)); break;
						case "shiftClosed": d.shiftClosed = value.equals("1"); break;
						case "state": d.state = Integer.parseInt(value); break;
						default: throw new IOException("unknown key " + key);
					}
					break;
				}
				case "district": {
					String[] f = value.split("\\|");
					int idx = Integer.parseInt(k[1]);
					districts.put(idx, new District(idx, f[0], f.length > 1 && f[1].equals("default")));
					break;
				}
				case "stand": {
					String[] f = value.split("\\|");
					Stand s = new Stand();
					s.id = Integer.parseInt(k[1]);
					s.name = f[0];
					s.district = Integer.parseInt(f[1]);
					s.color = f.length > 2 ? Integer.parseInt(f[2]) : 0;
					stands.put(s.id, s);
					break;
				}
				case "tariff": {
					String[] f = value.split("\\|");
					int idx = Integer.parseInt(k[1]);
					// Tariff2: per km, per idle hour, boarding, minimum, ..., per minute in motion
					Tariff2 fares = new Tariff2(idx, f[0], new BigDecimal(f[2]), new BigDecimal(f[4]).multiply(new BigDecimal(60)),
							new BigDecimal(f[1]), BigDecimal.ZERO, null, null, 0, 0, "", BigDecimal.ONE, null, new BigDecimal(f[3]));
					List<TariffCondition> conditions = new ArrayList<>();
					conditions.add(new TariffCondition(1, fares, 1, 0, 0, new Polygon(), new TimeIntervalList(), 1, 0));
					tariffs.add(new Tariff(idx, f[0], conditions, false, false, p.getProperty("prefs.CURRENCY", "RUB"), BigDecimal.ONE, BigDecimal.ONE, false));
					break;
				}
				case "order": {
					Order o = orders.computeIfAbsent(Integer.parseInt(k[1]), id -> new Order());
					o.id = Integer.parseInt(k[1]);
					if (k[2].equals("kind")) {
						o.kind = value;
					} else if (k[2].equals("stand")) {
						o.stand = Integer.parseInt(value);
					} else if (k[2].endsWith("Time") && (value.startsWith("+") || value.startsWith("-"))) {
						o.fields.put(k[2], Long.toString(now + Long.parseLong(value.substring(1)) * 60000L * (value.startsWith("-") ? -1 : 1)));
					} else {
						o.fields.put(k[2], value);
					}
					break;
				}
				case "message": {
					messages.add(Arrays.copyOf(value.split("\\|", 3), 3));
					break;
				}
				case "photo": {
					if (k[1].equals("text")) {
						photoText = value;
					} else if (k[1].equals("delay")) {
						photoDelay = value;
					} else {
						String[] f = value.split("\\|", 2);
						photoHints.add(f[0]);
						photoReasons.add(f.length > 1 ? f[1] : "");
					}
					break;
				}
				case "credit": {
					creditText = value;
					break;
				}
				case "prefs": {
					prefs.put(key.substring("prefs.".length()), value);
					break;
				}
				default:
					throw new IOException("unknown key " + key);
			}
		}
		for (Driver d : drivers.values()) {
			d.message = d.shiftClosed ? "Смена закрыта" : "";
		}
	}

	/** "a:b:c;d:e:f" as rows of fields, each padded to three. */
	private static List<String[]> list(String value) {
		List<String[]> rows = new ArrayList<>();
		for (String row : value.split(";")) {
			if (!row.isEmpty()) {
				rows.add(Arrays.copyOf(row.split(":", 3), 3));
			}
		}
		for (String[] r : rows) {
			for (int i = 0; i < 3; i++) {
				r[i] = r[i] == null ? "" : r[i];
			}
		}
		return rows;
	}

	// ---------------------------------------------------------------- connections

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				Conn c = new Conn(s);
				conns.add(c);
				log("connection from " + s.getRemoteSocketAddress());
				Thread t = new Thread(() -> serve(c), "dispatch-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Conn c) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
			while (true) {
				PacketHeader header = new PacketHeader();
				header.read(in);
				byte[] body = new byte[header.getSize()];
				in.readFully(body);
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				DataOutputStream fo = new DataOutputStream(frame);
				header.write(fo);
				fo.write(body);
				Packet p = PacketRegistry.readPacket(new DataInputStream(new ByteArrayInputStream(frame.toByteArray())));
				PreferenceStore v = p instanceof UniversalPacket ? kv(body) : new PreferenceStore();
				String text = v.toString().replace('\n', ' ').replace('\r', ' ');
				log("<- " + c.callSign() + " " + p.getClass().getSimpleName() + " " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
				synchronized (received) {
					received.add(new Received(c.callSign(), p, v));
					received.notifyAll();
				}
				synchronized (this) {
					handle(c, p, v);
				}
			}
		} catch (IOException e) {
			log("connection of " + c.callSign() + " closed: " + e);
		} finally {
			close(c);
		}
	}

	private void close(Conn c) {
		conns.remove(c);
		try {
			c.socket.close();
		} catch (IOException e) {
		}
	}

	private void send(Conn c, Packet p) {
		try {
			synchronized (c.out) {
				p.write(c.out);
				c.out.flush();
			}
			log("-> " + c.callSign() + " " + p.getClass().getSimpleName());
		} catch (IOException e) {
			log("send to " + c.callSign() + " failed: " + e);
			close(c);
		}
	}

	/** The newest logged-in connection of this driver, or null. */
	private Conn connOf(int callSign) {
		Conn found = null;
		for (Conn c : conns) {
			if (c.callSign() == callSign) {
				found = c;
			}
		}
		return found;
	}

	// ---------------------------------------------------------------- requests

	private void handle(Conn c, Packet p, PreferenceStore v) {
		Driver d = c.driver;
		if (p instanceof CreateSessionRequest) {
			createSession(c, v);
		} else if (p instanceof LoginRequest) {
			login(c, v);
		} else if (p instanceof EchoRequest) {
			send(c, new EchoResponse());
		} else if (d == null) {
			log("not logged in, ignored");
		} else if (p instanceof EkipCheckOnStoyanRequestAlt) {
			int sid = v.getInt("sid", -1);
			boolean ok = !v.getBoolean("ch", false) || stands.containsKey(sid);
			if (ok) {
				leaveStand(d);
				if (v.getBoolean("ch", false)) {
					stands.get(sid).queue.add(d.callSign);
					d.stand = sid;
				}
			}
			send(c, simple(new EkipCheckOnStoyanResponse(), ok, ok ? "" : "Стоянка не найдена"));
			// the client ignores stand snapshots for 2 s after a check-in
			timer.schedule(() -> {
				synchronized (this) {
					broadcastStands();
				}
			}, 2100, TimeUnit.MILLISECONDS);
		} else if (p instanceof EkipCheckOnStoyanRequest) {
			int sid = v.getInt("sid", -1);
			int max = Integer.parseInt(prefs.getOrDefault("MAXFINISHRAYONCNT", "0"));
			String error = "";
			if (!v.getBoolean("ch", false)) {
				d.finishStands.remove(sid);
			} else if (!stands.containsKey(sid)) {
				error = "Стоянка не найдена";
			} else if (max > 0 && d.finishStands.size() >= max && !d.finishStands.contains(sid)) {
				error = "Превышено число районов";
			} else {
				d.finishStands.add(sid);
			}
			send(c, simple(new EkipCheckOnStoyanResponse(), error.isEmpty(), error));
			send(c, stoyanStatus(d));
		} else if (p instanceof EkipListOnStoyanRequest) {
			EkipListOnStoyanResponse r = new EkipListOnStoyanResponse();
			Stand s = stands.get(v.getInt("sid", -1));
			if (s != null) {
				r.getEkips().addAll(s.queue);
			}
			send(c, r);
		} else if (p instanceof ListFreeOrdersRequest) {
			int sid = v.getInt("sid", -1);
			send(c, orderList(new ListFreeOrdersResponse(), d, o -> o.kind.equals("free") && o.driver == 0 && o.stand == sid));
		} else if (p instanceof SidOnlyPacket) {
			send(c, orderList(new ListFreeOrdersResponse(), d, o -> o.kind.equals("free") && o.driver == 0));
		} else if (p instanceof ListReservationOrderRequest) {
			send(c, orderList(new ListReservationOrderResponse(), d,
					o -> o.kind.equals("predvar") && o.driver == 0 && (o.reservedBy == 0 || o.reservedBy == d.callSign)));
		} else if (p instanceof ListHistoryOrderRequest) {
			send(c, orderList(new ListHistoryOrderResponse(), d,
					o -> o.kind.equals("history") && (o.driver == 0 || o.driver == d.callSign)));
		} else if (p instanceof ListHistoryMessageRequest) {
			PreferenceStore s = new PreferenceStore();
			s.putInt("countMsg", messages.size());
			for (int i = 0; i < messages.size(); i++) {
				s.putInt("idx" + i, i + 1);
				s.putString("msgDate" + i, messages.get(i)[0]);
				s.putString("title" + i, messages.get(i)[1]);
				s.putString("body" + i, messages.get(i)[2]);
			}
			send(c, build(new ListHistoryMessageResponse(), s));
		} else if (p instanceof FreeOrderTakeRequest) {
			Order o = orders.get(v.getInt("o", -1));
			boolean ok = o != null && o.kind.equals("free") && o.driver == 0;
			send(c, simple(new FreeOrderTakeResponse(), ok, ok ? "" : "Заказ уже занят"));
			if (ok) {
				take(d, o, v.getInt("w", 0));
			}
		} else if (p instanceof OfferResponse) {
			Order o = orders.get(v.getInt("o", -1));
			String action = c.offers.remove(v.getInt("o", -1));
			boolean accept = v.getBoolean("ac", false);
			boolean predvar = "PREDVARPREDLAG".equals(action);
			boolean ok = !accept || (o != null && o.driver == 0 && (predvar ? o.reservedBy == 0 || o.reservedBy == d.callSign : true));
			send(c, simple(new OfferResponseAck(), ok, ok ? "" : "Заказ уже занят"));
			if (ok && accept && predvar) {
				o.reservedBy = d.callSign;
				broadcastStands();
			} else if (ok && accept) {
				take(d, o, v.getInt("w", 0));
			}
		} else if (p instanceof ReservationTakeRequest) {
			Order o = orders.get(v.getInt("o", -1));
			boolean ok = o != null && o.kind.equals("predvar") && o.driver == 0 && (o.reservedBy == 0 || o.reservedBy == d.callSign);
			if (ok) {
				o.reservedBy = d.callSign;
			}
			send(c, simple(new PacketTakeReservOrderResponse(), ok, ok ? "Заказ закреплён за вами" : "Заказ уже занят"));
			broadcastStands();
		} else if (p instanceof ReservationCancelRequest) {
			Order o = orders.get(v.getInt("o", -1));
			boolean ok = o != null && o.reservedBy == d.callSign;
			if (ok) {
				o.reservedBy = 0;
			}
			send(c, simple(new ReservationCancelResponse(), ok, ok ? "Заказ снят" : "Заказ не закреплён за вами"));
			broadcastStands();
		} else if (p instanceof PacketClientEventRequest) {
			if (event(d, v.getString("event", ""), v.getInt("orderid", 0))) {
				send(c, clientState(d, false));
			}
		} else if (p instanceof PacketTripFinishedInfoRequest) {
			Order o = orders.get(v.getInt("orderid", -1));
			if (o != null) {
				o.fields.put("ordercost", v.getString("cost", "0"));
			}
			send(c, simple(new PacketTripFinishedInfoResponse(), true, "OK"));
		} else if (p instanceof PacketClientStateAddInfoPhotoOsmotrRequest) {
			PacketClientStateAddInfoBaseRequest r = new PacketClientStateAddInfoBaseRequest();
			r.setSuccessful(true);
			r.setMessage(photoText);
			for (String hint : photoHints) {
				r.getPhotoHints().add(d.photoVerdicts != null ? d.photoVerdicts.get(r.getPhotoHints().size()) : new PhotoRecord(hint, null, ""));
			}
			send(c, r);
		} else if (p instanceof FirstOsmotrRequest) {
			c.photos = new ByteArrayOutputStream[v.getInt("cnt", 0)];
			for (int i = 0; i < c.photos.length; i++) {
				c.photos[i] = new ByteArrayOutputStream();
			}
			send(c, simple(new RegularOsmotrResponse(), true, ""));
		} else if (p instanceof InspectionWithPhotoRequest) {
			int n = v.getInt("numphoto", -1);
			if (n >= 0 && n < c.photos.length) {
				c.photos[n].writeBytes(Base64.getMimeDecoder().decode(v.getString("buffer", "")));
			}
		} else if (p instanceof FinishOsmotrRequest) {
			int total = 0;
			for (ByteArrayOutputStream photo : c.photos) {
				total += photo.size();
			}
			boolean ok = total > 0 && total == v.getInt("lenPhoto", -1);
			send(c, simple(new FinishOsmotrResponse(), ok, ok ? "Фотографии получены" : "Получено " + total + " байт из " + v.getInt("lenPhoto", -1)));
			log("photo inspection of " + d.callSign + ": " + c.photos.length + " photos, " + total + " bytes");
			if (ok && d.photoVerdicts == null && photoReasons.stream().anyMatch(reason -> !reason.isEmpty())) {
				// the first photos sent are checked against the data file's reasons: the driver retakes the rejected ones
				d.photoVerdicts = new ArrayList<>();
				for (int i = 0; i < photoHints.size(); i++) {
					d.photoVerdicts.add(new PhotoRecord(photoHints.get(i), photoReasons.get(i).isEmpty(), photoReasons.get(i)));
				}
				setState(d, 2, 0, "Фотоосмотр не пройден");
				send(c, clientState(d, false));
			} else if (ok && d.state == 2) {
				setState(d, 0, 0, "");
				send(c, clientState(d, false));
			}
		} else if (p instanceof DelayPhotoInspectionRequest) {
			send(c, simple(new DelayPhotoInspectionResponse(), true, ""));
			if (d.state == 2) {
				setState(d, 0, 0, "");
				send(c, clientState(d, false));
			}
		} else if (p instanceof PacketClientStateAddInfoCreditRequest) {
			send(c, simple(new PacketClientStateAddInfoCreditResponse(), true, creditText));
		} else if (p instanceof CreditRequest) {
			send(c, simple(new CreditResponse(), true, "Платёж зачислен"));
			if (d.state == 5) {
				setState(d, 0, 0, "");
				send(c, clientState(d, false));
			}
		} else if (p instanceof MessageToServer) {
			log("MESSAGE from " + d.callSign + (v.getBoolean("d", true) ? " to the dispatcher" : " to crew " + v.getInt("p", -1))
					+ ": " + v.getString("m", ""));
		} else if (p instanceof PacketChangeFlagForAuto && v.getInt("flagtype", 0) == 0) {
			d.meetOrders = v.getBoolean("mofa", false);
		}
		// the rest (version info, token, rating, GPS, terminal state, acks, meet/predvar flags) wait for no answer
	}

	private void createSession(Conn c, PreferenceStore v) {
		Driver d = drivers.get(v.getInt("poz", 0));
		PreferenceStore s = new PreferenceStore();
		int retcode;
		if (d == null || !(d.password.equals("*") || d.password.equals(v.getString("password", "")))) {
			retcode = 2;
		} else {
			String[] vehicle = find(d.vehicles, v.getString("vehicleid", "0"));
			String[] member = find(d.crew, v.getString("driverid", "0"));
			boolean choose = d.vehicles.size() > 1 || d.crew.size() > 1 || d.crew.stream().anyMatch(m -> !m[2].isEmpty());
			if (choose && (vehicle == null || member == null)) {
				retcode = 4;
			} else if (choose && !member[2].isEmpty() && !member[2].equals(v.getString("pincode", ""))) {
				retcode = 3;
			} else {
				retcode = 1;
				String key = "S" + d.callSign + "-" + (++sessionCounter);
				sessions.put(key, d.callSign);
				s.putString("sessionkey", key);
			}
			if (retcode != 1) {
				s.putInt("vehiclesCnt", d.vehicles.size());
				for (int i = 1; i <= d.vehicles.size(); i++) {
					s.putString("vh_idx" + i, d.vehicles.get(i - 1)[0]);
					s.putString("vh_name" + i, d.vehicles.get(i - 1)[1]);
				}
				s.putInt("driversCnt", d.crew.size());
				for (int i = 1; i <= d.crew.size(); i++) {
					s.putString("dr_idx" + i, d.crew.get(i - 1)[0]);
					s.putString("dr_name" + i, d.crew.get(i - 1)[1]);
					s.putBoolean("dr_psw" + i, !d.crew.get(i - 1)[2].isEmpty());
				}
			}
		}
		s.putInt("retcode", retcode);
		send(c, build(new CreateSessionResponse(), s));
	}

	private static String[] find(List<String[]> rows, String id) {
		for (String[] r : rows) {
			if (r[0].equals(id)) {
				return r;
			}
		}
		return null;
	}

	private void login(Conn c, PreferenceStore v) {
		Integer callSign = sessions.get(v.getString("sessionKey", ""));
		PreferenceStore s = new PreferenceStore();
		Driver d = callSign == null || callSign != v.getInt("pozivnoy", 0) ? null : drivers.get(callSign);
		if (d == null) {
			s.putString("message", "Сессия не найдена");
			send(c, build(new LoginResponse(), s));
			return;
		}
		if (v.getBoolean("needOpenSmena", false)) { // the driver opens the shift (closed at login, or state 1)
			d.shiftClosed = false;
			if (d.state == 1) {
				setState(d, 0, 0, "");
			}
		}
		if (d.shiftClosed) {
			s.putBoolean("closedSmena", true);
			s.putString("message", "Смена закрыта");
			send(c, build(new LoginResponse(), s));
			return;
		}
		String[] event = v.getString("mtEvent", "nop").split(";");
		if (event.length == 2) {
			event(d, event[0], Integer.parseInt(event[1]));
		}
		c.driver = d;
		s.putBoolean("successful", true);
		send(c, build(new LoginResponse(), s));
		send(c, commonPrefs());
		send(c, stoyanStatus(d));
		send(c, clientState(d, false));
	}

	/** Applies a client event; true when the driver's state changed and must be pushed. */
	private boolean event(Driver d, String event, int orderId) {
		Order o = orders.get(orderId);
		switch (event) {
			case "do_Exit":
				Order current = orders.get(d.orderId);
				if (current != null && current.driver == d.callSign) {
					current.kind = "history";
					current.fields.put("statusComplete", "Выполнен");
					current.fields.put("finishOrderTime", Long.toString(System.currentTimeMillis()));
				}
				setState(d, 0, 0, "");
				return true;
			case "do_PredvarSuccess":
				if (o != null) {
					take(d, o, 0);
				}
				return false;
			case "do_PredvarCancel":
			case "do_PredvarCancelTax":
				if (o != null && o.reservedBy == d.callSign) {
					o.reservedBy = 0;
				}
				if (event.equals("do_PredvarCancel")) {
					setState(d, 0, 0, "");
					return true;
				}
				return false;
			default:
				log("event " + event + " of order " + orderId + " from " + d.callSign);
				return false;
		}
	}

	/** The driver takes the order: it leaves the stand and gets state 6 with it. */
	private void take(Driver d, Order o, int minutes) {
		o.driver = d.callSign;
		o.fields.put("arrivingTimeMinutes", Integer.toString(minutes));
		leaveStand(d);
		setState(d, 6, o.id, "");
		Conn c = connOf(d.callSign);
		if (c != null) {
			send(c, clientState(d, false));
		}
		broadcastStands();
	}

	private void leaveStand(Driver d) {
		Stand s = stands.get(d.stand);
		if (s != null) {
			s.queue.remove((Integer) d.callSign);
		}
		d.stand = 0;
	}

	private void setState(Driver d, int state, int orderId, String message) {
		d.state = state;
		d.orderId = orderId;
		d.message = message;
	}

	private void broadcastStands() {
		for (Conn c : conns) {
			if (c.driver != null) {
				send(c, stoyanStatus(c.driver));
			}
		}
	}

	// ---------------------------------------------------------------- packets the stand-in sends

	private static SimpleResponse simple(SimpleResponse r, boolean ok, String message) {
		r.setSuccessful(ok);
		r.setMessage(message);
		return r;
	}

	private CommonPrefs commonPrefs() {
		PreferenceStore s = new PreferenceStore();
		prefs.forEach(s::putString);
		s.putDate("DATETIMESERVER", new Date());
		s.putInt("TARIFFCOUNT", tariffs.size());
		for (int i = 1; i <= tariffs.size(); i++) {
			Tariff.save(s, Integer.toString(i), tariffs.get(i - 1));
		}
		s.putInt("PREF_AVAILABLE_DISTRICTS_CNT", districts.size());
		int k = 1;
		for (District district : districts.values()) {
			District.save(s, Integer.toString(k++), district);
		}
		return build(new CommonPrefs(), s);
	}

	private StoyanStatus stoyanStatus(Driver d) {
		PreferenceStore s = new PreferenceStore();
		int k = 0;
		for (Stand st : stands.values()) {
			s.putInt("i" + k, st.id);
			s.putString("n" + k, st.name);
			s.putInt("ec" + k, st.queue.size());
			s.putInt("oc" + k, (int) orders.values().stream().filter(o -> o.kind.equals("free") && o.driver == 0 && o.stand == st.id).count());
			s.putInt("co" + k, st.color);
			s.putBoolean("fr" + k, d.finishStands.contains(st.id));
			s.putInt("idd" + k, st.district);
			k++;
		}
		s.putInt("count", k);
		Stand own = stands.get(d.stand);
		s.putBoolean("checkedOnStoyan", own != null);
		s.putInt("currentStoyanId", own != null ? own.id : -1);
		s.putInt("currentStoyanPosition", own != null ? own.queue.indexOf(d.callSign) + 1 : -1);
		// predvar counts and nearest free order per district share the DISTRICT_IDX_<k> keys, so both
		// lists hold the same districts in the same order
		k = 0;
		for (District district : districts.values()) {
			String n = Integer.toString(k);
			s.putInt("DISTRICT_IDX_" + n, district.getIndex());
			s.putInt("PREDVAR_ORDER_COUNT_" + n, (int) orders.values().stream().filter(o -> o.kind.equals("predvar") && o.driver == 0
					&& (o.reservedBy == 0 || o.reservedBy == d.callSign) && districtOf(o) == district.getIndex()).count());
			orders.values().stream().filter(o -> o.kind.equals("free") && o.driver == 0 && districtOf(o) == district.getIndex())
					.mapToInt(o -> Integer.parseInt(o.fields.getOrDefault("distance", "0"))).min()
					.ifPresent(m -> s.putDouble("NEAREST_ORDER_DISTANCE_" + n, m));
			k++;
		}
		s.putInt("countPrOrdList", k);
		s.putInt("countFrNearOrdDist", k);
		return build(new StoyanStatus(), s);
	}

	private int districtOf(Order o) {
		Stand st = stands.get(o.stand);
		return Integer.parseInt(o.fields.getOrDefault("idxDistrict", st != null ? Integer.toString(st.district) : "-1"));
	}

	/** Puts the order's keys with index i, as the driver d sees it. */
	private void putOrder(PreferenceStore s, Order o, int i, Driver d) {
		Date now = new Date();
		s.putDate("endTime" + i, now);
		s.putDate("finishOrderTime" + i, now);
		s.putDate("predvarEndTime" + i, now);
		o.fields.forEach((key, value) -> s.putString(key + i, value));
		s.putInt("idx" + i, o.id);
		s.putInt("idxDistrict" + i, districtOf(o));
		s.putBoolean("predvar" + i, o.kind.equals("predvar"));
		s.putBoolean("takenreserve" + i, d != null && o.reservedBy == d.callSign);
		for (Tariff t : tariffs) {
			if (Integer.toString(t.index).equals(o.fields.get("idtariff"))) {
				Tariff.save(s, i + "1", t);
			}
		}
	}

	private <T extends OrdersListPacket> T orderList(T packet, Driver d, java.util.function.Predicate<Order> which) {
		PreferenceStore s = new PreferenceStore();
		int i = 0;
		for (Order o : orders.values()) {
			if (which.test(o)) {
				putOrder(s, o, i++, d);
			}
		}
		s.putInt("countOrd", i);
		return build(packet, s);
	}

	private ClientStateChangedRequest clientState(Driver d, boolean toSend) {
		PreferenceStore s = new PreferenceStore();
		s.putInt("state", d.state);
		s.putString("message", d.message);
		s.putBoolean("toSend", toSend);
		s.putBoolean("hasNCOrder", d.meetOrders);
		s.putString("photoDelayNote", photoDelay);
		s.putInt("statePhotoOsmotr", photoHints.isEmpty() ? 0 : 1);
		Order o = orders.get(d.orderId);
		if (o != null) {
			putOrder(s, o, 0, d);
		} else {
			Date now = new Date();
			s.putInt("idx0", 0);
			s.putDate("endTime0", now);
			s.putDate("finishOrderTime0", now);
			s.putDate("predvarEndTime0", now);
		}
		return build(new ClientStateChangedRequest(), s);
	}

	private OfferRequest offer(Order o, Driver d, String action, int timeout) {
		PreferenceStore s = new PreferenceStore();
		putOrder(s, o, 0, d);
		s.putString("action", action);
		s.putInt("timeOut", timeout);
		s.putString("comment", o.fields.getOrDefault("comment", ""));
		return build(new OfferRequest(), s);
	}

	// ---------------------------------------------------------------- commands

	/**
	 * Runs one server-side event, as typed on stdin when run alone:
	 * <pre>
	 * [@callsign] offer ORDER [TIMEOUT]        order offer (22, PREDLAG)
	 * [@callsign] preoffer ORDER [TIMEOUT]     preliminary offer (22, PREDVARPREDLAG)
	 * [@callsign] state N [ORDER] [MESSAGE]    driver state (100)
	 * [@callsign] msg TYPE CAPTION|TEXT        message (10); kept in the message history
	 * orderinfo ORDER [KEY=VALUE ...]          order change (75) to the driver who has it
	 * [@callsign] flag 0|1                     meet-orders flag (72)
	 * neworder ORDER STAND [KEY=VALUE ...]     new free order; stand status to everyone (61)
	 * take ORDER CALLSIGN                      another crew takes the free order; stand status to everyone (61)
	 * [@callsign] prefs | stands               send settings (98) / stand status (61) again
	 * [@callsign] drop                         close the connection
	 * </pre>
	 * Without @callsign the newest logged-in connection is meant.
	 */
	public synchronized void command(String line) {
		List<String> w = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
		Conn c = null;
		if (w.get(0).startsWith("@")) {
			c = connOf(Integer.parseInt(w.remove(0).substring(1)));
		} else {
			for (Conn x : conns) {
				c = x.driver != null ? x : c;
			}
		}
		String cmd = w.get(0);
		log("command: " + line.trim());
		if (cmd.equals("neworder")) {
			Order o = new Order();
			o.id = Integer.parseInt(w.get(1));
			o.stand = Integer.parseInt(w.get(2));
			putFields(o, w.subList(3, w.size()));
			orders.put(o.id, o);
			broadcastStands();
			return;
		}
		if (cmd.equals("take")) {
			order(w.get(1)).driver = Integer.parseInt(w.get(2));
			broadcastStands();
			return;
		}
		if (cmd.equals("orderinfo")) {
			Order o = order(w.get(1));
			putFields(o, w.subList(2, w.size()));
			Conn owner = connOf(o.driver);
			if (owner == null) {
				throw new IllegalStateException("no driver connected with order " + o.id);
			}
			PreferenceStore s = new PreferenceStore();
			putOrder(s, o, 0, owner.driver);
			send(owner, build(new OrderInfo(), s));
			return;
		}
		if (!Arrays.asList("offer", "preoffer", "state", "msg", "flag", "prefs", "stands", "drop").contains(cmd)) {
			throw new IllegalArgumentException("unknown command: " + line);
		}
		if (c == null) {
			throw new IllegalStateException("no driver connected");
		}
		Driver d = c.driver;
		switch (cmd) {
			case "offer":
			case "preoffer": {
				Order o = order(w.get(1));
				String action = cmd.equals("offer") ? "PREDLAG" : "PREDVARPREDLAG";
				c.offers.put(o.id, action);
				send(c, offer(o, d, action, w.size() > 2 ? Integer.parseInt(w.get(2)) : 30));
				break;
			}
			case "state": {
				int state = Integer.parseInt(w.get(1));
				int orderId = state == 6 ? d.orderId : 0;
				int from = 2;
				if (w.size() > 2 && w.get(2).matches("\\d+")) {
					orderId = Integer.parseInt(w.get(2));
					from = 3;
				}
				if (orderId != 0) {
					order(Integer.toString(orderId)).driver = d.callSign;
				}
				boolean again = state == 6 && d.state == 6;
				setState(d, state, orderId, String.join(" ", w.subList(Math.min(from, w.size()), w.size())));
				send(c, clientState(d, again));
				break;
			}
			case "msg": {
				String[] text = String.join(" ", w.subList(2, w.size())).split("\\|", 2);
				String caption = text.length > 1 ? text[0] : "";
				String body = text[text.length - 1];
				messages.add(new String[] { new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()), caption, body });
				PreferenceStore s = new PreferenceStore();
				s.putInt("t", Integer.parseInt(w.get(1)));
				s.putString("c", caption);
				s.putString("m", body);
				send(c, build(new MessageToClient(), s));
				break;
			}
			case "flag": {
				d.meetOrders = w.get(1).equals("1");
				PacketChangeFlagForAuto f = new PacketChangeFlagForAuto();
				f.setFlagValue(d.meetOrders);
				send(c, f);
				break;
			}
			case "prefs":
				send(c, commonPrefs());
				break;
			case "stands":
				send(c, stoyanStatus(d));
				break;
			default: // drop
				close(c);
		}
	}

	private Order order(String id) {
		Order o = orders.get(Integer.parseInt(id));
		if (o == null) {
			throw new IllegalArgumentException("no order " + id);
		}
		return o;
	}

	private static void putFields(Order o, List<String> pairs) {
		for (String pair : pairs) {
			String[] kv = pair.split("=", 2);
			o.fields.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
	}

	// ---------------------------------------------------------------- key/value bodies

	/** Reads a key/value body (UniversalPacket layout). */
	private static PreferenceStore kv(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		PreferenceStore s = new PreferenceStore();
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			s.putString(key, in.readUTF());
		}
		return s;
	}

	/** Fills a packet class from keys and values, so its own loadFields/saveFields make the bytes. */
	private static <T extends Packet> T build(T packet, PreferenceStore s) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeInt(s.size());
			for (Enumeration<?> keys = s.getKeys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF(s.getString(key, ""));
			}
			packet.read(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
			return packet;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String text) {
		System.out.println("[dispatch] " + text);
	}
}
