/*
 * A JUnit rule that plays the platform's part for the app under Robolectric. Every public action
 * (click, type, fix, deliver, rotate) ends in step(). step() advances the main looper by the real
 * time since the previous step. It then serves what the app queued meanwhile: service stops and
 * starts, activity starts, permission requests and finishing activities. Activities live in the
 * stack list, bottom first, and the callers and life maps are keyed by the same Activity
 * instances, so all three must change together. data() and updates() only take effect before
 * servers() first runs, and launch() and logIn() call servers() for you.
 */
package rhen.taxiandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.ngui.frmLicenseInfo;
import rhen.taxiandroid.ngui.frmWelcome;
import rhen.taxiandroid.system.ApkManifest;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.log.LimeLogConfigurator;
import standin.StandIns;

/**
 * Test host: does the platform's part for the app under Robolectric, and no more. It starts the
 * dispatch and web stand-ins on the ports the app's resources name (fresh for each test, stopped
 * after), launches the app from its MAIN/LAUNCHER intent, and then, while a test waits, brings up
 * what the app asks the platform for: the activities it starts (one back stack; CLEAR_TOP and
 * results honoured), the services it starts and stops, the permissions it requests (granted, as a
 * user taps "allow"), and destroys what finishes. The main looper runs with real time passing, so
 * the app's own threads and the stand-ins meet.
 */
public class AppHost extends ExternalResource {

	/**
	 * The default wait for waitFor, logIn's waits and click(String)'s wait for its label, in ms.
	 */
	public static final long TIMEOUT = 10000;

	/**
	 * These defaults are read only by the first servers() call, since the servers are started once
	 * per host.
	 */
	private Path data = StandIns.DATA;
	private Path updates = StandIns.UPDATES;
	/**
	 * When this is null, servers() announces the installed package's versionName instead.
	 */
	private String version;
	private StandIns servers;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The top activity is the last element, which is the one current() returns.
	 */
	private final List<ActivityController<?>> stack = new ArrayList<>();
	/**
	 * The array always has four slots, and slot 3 is compared by identity in step(), so each
	 * permission request is answered only once.
	 */
	private final Map<Activity, Object[]> callers = new HashMap<>(); // activity -> {caller, intent, requestCode, last permission request}
	/**
	 * There is one controller per service class, so a second start of a running class only calls
	 * startCommand again with the new intent.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/**
	 * Permission requests never land here, because step() answers them.
	 */
	private final List<Intent> outside = new ArrayList<>();
	/**
	 * This list is only appended to, and rotate() adds the recreated instance too, so one screen
	 * can appear twice.
	 */
	private final List<Activity> shown = new ArrayList<>();
	/**
	 * The states are ordered constants that move() compares numerically, and an activity has an
	 * entry only while it is in the stack.
	 */
	private final Map<Activity, Integer> life = new HashMap<>(); // lifecycle state, see move()
	/**
	 * Wall-clock ms of the last step, and the gap from it to now is how far the next step advances
	 * the looper.
	 */
	private long clock;

	/** The dispatch stand-in's data file (before the stand-ins start). */
	public AppHost data(Path file) {
		data = file;
		return this;
	}

	/** The dispatch stand-in's data file with these lines added (a key given again overrides the default's). */
	public AppHost data(String... lines) {
		try {
			Path file = Files.createTempFile("dispatch", ".properties");
			file.toFile().deleteOnExit();
			// Properties files keep the last value of a repeated key, which is why the added lines
			// override the defaults; the "\n" before them keeps the first one off the default's
			// last line.
			Files.writeString(file, Files.readString(StandIns.DATA) + "\n" + String.join("\n", lines) + "\n");
			return data(file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The web stand-in's update folder and the version it announces (before the stand-ins start). */
	public AppHost updates(Path folder, String version) {
		updates = folder;
		this.version = version;
		return this;
	}

	/** The stand-ins, started on first use. */
	public StandIns servers() {
		if (servers == null) {
			// Only BindException is retried, every 200 ms for up to 60 s; any other IO failure, or
			// a missing package, fails at once.
			long end = System.currentTimeMillis() + 60000; // another test run may hold the ports
			while (true) {
				try {
					// Both ports are parsed from the app's own string resources, so the servers
					// listen where the app connects.
					servers = StandIns.start(port(R.string.port1), port(R.string.portupd), data, updates,
							version != null ? version : app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
					break;
				} catch (BindException e) {
					if (System.currentTimeMillis() > end) throw new IllegalStateException(e);
					sleep(200);
				} catch (IOException | PackageManager.NameNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return servers;
	}

	/** Starts the stand-ins and the app from its launcher intent; returns the launcher activity. */
	public Activity launch() {
		// The servers must be up before the launcher activity's onCreate can reach them.
		servers();
		// clock starts at 0, so without this the first step would idle the looper for the whole
		// time since the epoch.
		clock = System.currentTimeMillis();
		// A request code of -1 means no caller is recorded, so nobody receives a result.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		// No step has run yet, so any activity the launcher asked for is only brought up by the
		// next step.
		return current();
	}

	/**
	 * Ends the app as the system does when it kills its process: every activity and service is
	 * destroyed, the stand-ins stay. A later launch() or logIn() starts it again.
	 */
	public void kill() {
		log("kill the app");
		// Activities are taken top first; because finish() is not used, no caller receives a
		// result.
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<?> c = stack.remove(k);
			callers.remove(c.get());
			// An activity left in CREATED finished in onCreate and never started, so it is only
			// destroyed.
			if (life.get(c.get()) != CREATED) move(c, STOPPED);
			life.remove(c.get());
			c.destroy();
		}
		for (ServiceController<?> c : services.values())
			c.destroy();
		services.clear();
	}

	/**
	 * The device's GPS reports this position (speed in m/s, accuracy 5 m, fix time in epoch ms),
	 * used in the fix by this many satellites.
	 */
	public void fix(double lat, double lon, float speed, long time, int satellites) {
		ShadowLocationManager gps = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GnssStatus.Builder status = new GnssStatus.Builder();
		// Every satellite 1..n gets cn0 40, elevation 45 and azimuth 90, with ephemeris and
		// almanac, is used in the fix, and has no carrier or baseband data.
		for (int svid = 1; svid <= satellites; svid++)
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40, 45, 90, true, true, true, false, 0, false, 0);
		gps.simulateGnssStatus(status.build());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(time);
		gps.simulateLocation(location);
		// The step runs the listener callbacks the simulation posted on the main looper.
		step();
	}

	/**
	 * Launches the app and logs in as a user does on frmWelcome: types the call sign (and the
	 * password, if not null, with "know password" ticked), taps "Вход" (again after the first
	 * start's permission request and update check), and accepts the licence if it shows. Returns
	 * once the app has left frmWelcome; the test then waits for the screen it expects.
	 */
	public void logIn(String callSign, String password) {
		launch();
		type(R.id.edPozyvnoi, callSign);
		if (password != null) {
			click(R.id.cbKnowPassword);
			type(R.id.edPassword, password);
		}
		// The settings are captured before the tap so the wait below can poll the file store.
		AppSettings settings = ((TaxiApplication) app).getSettings();
		click("Вход");
		// The first wait also ends while still on frmWelcome once the file store reports
		// STATE_SYNCED and no dialog of the activity is on top, which is the state a first start
		// reaches after its permission request and update check.
		until(() -> !(current() instanceof frmWelcome)
				|| settings.getFileStore().getState() == ApkManifest.STATE_SYNCED && root() == current().getWindow().getDecorView(), TIMEOUT);
		// The second tap happens only when the first left the app on frmWelcome.
		if (current() instanceof frmWelcome) click("Вход");
		until(() -> !(current() instanceof frmWelcome), TIMEOUT);
		// The licence is checked once, without waiting for it to appear.
		if (current() instanceof frmLicenseInfo) click(R.id.btnOk);
	}

	/** Turns the device: the top activity is made again, as the system does on a configuration change. */
	public void rotate() {
		// This needs a non-empty stack, since get(-1) throws.
		ActivityController<?> c = stack.get(stack.size() - 1);
		Activity old = c.get();
		// recreate() swaps the controller's Activity instance, so the maps keyed by the old one
		// are moved to the new one; otherwise step() would find no callers entry for it.
		c.recreate();
		callers.put(c.get(), callers.remove(old));
		life.put(c.get(), life.remove(old));
		shown.add(c.get());
		step();
	}

	/** Runs the host until the condition holds; false after the timeout. */
	public boolean until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// A step always runs before the first check, and the timeout is tested only after the
			// condition, so a timeout of 0 still gives one round; the 10 ms sleep leaves time to
			// the app's threads and the servers.
			step();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			sleep(10);
		}
	}

	/** Runs the host for this long. */
	public void idle(long millis) {
		// The condition never holds, so this runs for the full time and the false result is
		// ignored.
		until(() -> false, millis);
	}

	/** Runs the host until an activity of this class is on top; fails after the timeout. */
	public <T extends Activity> T waitFor(Class<T> type) {
		// With TIMEOUT 10000 this fails after about 10 s of steps, and the message names the
		// activity then on top.
		if (!until(() -> type.isInstance(current()), TIMEOUT))
			throw new AssertionError("no " + type.getSimpleName() + " within " + TIMEOUT + " ms; on top: " + current());
		return type.cast(current());
	}

	/** The activity on top, or null. */
	public Activity current() {
		// root() and view() call methods on this result without a null check, so they need a
		// launched app.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Every activity brought up so far, in order (also those that closed again). */
	public List<Activity> shown() {
		return shown;
	}

	/** Whether an activity of this class was brought up so far. */
	public boolean wasShown(Class<? extends Activity> type) {
		return shown.stream().anyMatch(type::isInstance);
	}

	/** The running service of this class, or null. */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<?> c = services.get(type);
		return c == null ? null : type.cast(c.get());
	}

	/**
	 * Hands the intent to the app's service registered for its action in the manifest, as the
	 * platform delivers a push message or a new token, then lets the app go on.
	 */
	public void deliver(Intent intent) {
		// A copy limited to the app's package is resolved, so only the app's own services answer
		// and the test's intent is left unchanged.
		ResolveInfo r = app.getPackageManager().resolveService(new Intent(intent).setPackage(app.getPackageName()), 0);
		if (r == null) throw new AssertionError("no service of the app for " + intent);
		// Robolectric only queues this start, and the step below creates the service and calls
		// onStartCommand.
		app.startService(new Intent(intent).setClassName(r.serviceInfo.packageName, r.serviceInfo.name));
		step();
	}

	/** The intents the app started that no activity of its own answers (installer, settings, browser). */
	public List<Intent> outsideIntents() {
		return outside;
	}

	/** Taps a shown view (of the top window, see root()), then lets the app go on. */
	public void click(int id) {
		View v = view(id);
		// A hidden or disabled view fails the test rather than receiving a tap a user could not
		// make.
		if (!v.isShown() || !v.isEnabled()) throw new AssertionError("view not clickable: " + v);
		v.performClick();
		step();
	}

	/**
	 * Taps the shown view that reads this label (once it shows), on the top activity's showing dialog
	 * if any, else on the top activity: the nearest clickable view, else the list row it is in as its
	 * list's item.
	 */
	public void click(String label) {
		// The label is looked up once first so no wait happens when it is already shown; if it
		// never appears, the lookup below fails.
		if (find(root(), label) == null) until(() -> find(root(), label) != null, TIMEOUT); // as a user waits for it (e.g. a loading dialog closes)
		View v = find(root(), label);
		if (v == null) throw new AssertionError("no shown view \"" + label + "\" on " + current());
		// The walk goes up from the matched text. The first clickable view takes the tap, and so
		// does the text itself if the walk reaches the top with none. A view whose parent is an
		// AdapterView is a row, and it is tapped as that list's item. Clickability is checked
		// before the row test, so a clickable view inside a row gets its own tap.
		for (View x = v;; x = (View) x.getParent()) {
			if (x.isClickable() || !(x.getParent() instanceof View)) { // a clickable view takes the tap itself, also in a row
				(x.isClickable() ? x : v).performClick();
				break;
			}
			if (x.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) x.getParent();
				int k = list.getPositionForView(x);
				list.performItemClick(x, k, list.getItemIdAtPosition(k));
				break;
			}
		}
		step();
	}

	/** The window a user sees: the top activity's showing dialog, else the activity's. */
	private View root() {
		// The latest dialog may belong to any activity, so it counts only when it is showing and
		// is unowned or owned by the top activity.
		Dialog d = ShadowDialog.getLatestDialog();
		boolean onTop = d != null && d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == current());
		return (onTop ? d.getWindow() : current().getWindow()).getDecorView();
	}

	private static View find(View v, String label) {
		// Children of a hidden view are never shown either, so the whole subtree is skipped.
		if (!v.isShown()) return null;
		// The search is depth-first in child order and the first match wins; contentEquals
		// compares characters, so styled text still matches.
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			View found = find(((ViewGroup) v).getChildAt(k), label);
			if (found != null) return found;
		}
		return null;
	}

	/** Types the text into a field of the top window (replacing what it holds). */
	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
		step();
	}

	/** Picks the item with this text in a list or spinner of the top window. */
	public void choose(int id, String item) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		for (int k = 0; k < list.getCount(); k++) {
			// Items are matched by String.valueOf, so the adapter's item must print as the given
			// text, and the first match is picked.
			if (item.equals(String.valueOf(list.getItemAtPosition(k)))) {
				list.setSelection(k);
				// The step runs whatever the selection posted on the main looper.
				step();
				return;
			}
		}
		throw new AssertionError("no item \"" + item + "\" in " + list);
	}

	/** The shown texts of the top window (as root()), in view order (an empty field by its hint in brackets). */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		texts(root(), texts);
		return texts;
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// For example, an empty EditText with hint "Пароль" yields "[Пароль]", while an empty
			// plain TextView is left out.
			String text = t.getText().length() == 0 && v instanceof EditText ? "[" + t.getHint() + "]" : t.getText().toString();
			if (!text.isEmpty()) out.add(text);
		}
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			texts(((ViewGroup) v).getChildAt(k), out);
	}

	/** The text of a view of the top window. */
	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View view(int id) {
		// The top window is searched first, then the activity, so a dialog in front does not hide
		// the activity's views from a test that names them by id.
		View v = root().findViewById(id);
		v = v != null ? v : current().findViewById(id);
		if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + current());
		return v;
	}

	/** One round of the platform's work: time passes on the main looper, then requests are served. */
	private void step() {
		// Posted and delayed work falls due as on a device: steps 120 ms apart advance the looper
		// 120 ms, and a clock that went back advances it 0.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		ShadowApplication sa = shadowOf(app);
		// Stops are served before starts, so a service that is both stopped and started in one
		// round ends up running.
		for (Intent i; (i = sa.getNextStoppedService()) != null;) {
			ServiceController<?> c = services.remove(type(i));
			if (c != null) c.destroy();
		}
		for (Intent i; (i = sa.getNextStartedService()) != null;) {
			Class<? extends Service> type = type(i).asSubclass(Service.class);
			ServiceController<?> c = services.get(type);
			log("start service " + type.getSimpleName());
			// A controller is made only on the first start; every start calls startCommand with
			// flags 0 and start id 1.
			if (c == null) services.put(type, c = Robolectric.buildService(type, i).create());
			c.withIntent(i).startCommand(0, 1);
		}
		for (ServiceController<?> c : new ArrayList<>(services.values()))
			if (shadowOf(c.get()).isStoppedBySelf()) services.remove(c.get().getClass()).destroy();
		List<ShadowActivity.IntentForResult> started = new ArrayList<>(); // Robolectric hands them out newest first
		for (int n = 0;; n = started.size()) { // a burst of starts (e.g. from Session's thread) is taken whole, as the system takes it while the top screen pauses
			// getNextStartedActivity pops the same start from the plain queue, so the two queues
			// stay in step. Inserting each batch at n reverses Robolectric's newest-first order,
			// so batch [r1 newest, r2] becomes [r2, r1] and the whole list runs oldest first.
			for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; sa.getNextStartedActivity())
				started.add(n, r);
			if (started.size() == n) break;
			sleep(10);
		}
		for (ShadowActivity.IntentForResult r : started)
			start(r.intent, r.requestCode);
		for (ActivityController<?> c : new ArrayList<>(stack)) {
			ShadowActivity.PermissionsRequest p = shadowOf(c.get()).getLastRequestedPermission();
			// getLastRequestedPermission keeps returning the same request, so one is answered only
			// when it differs from the request stored in slot 3.
			if (p != null && callers.get(c.get())[3] != p) {
				callers.get(c.get())[3] = p;
				sa.grantPermissions(p.requestedPermissions);
				// A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
				// every permission reads as granted.
				int[] granted = new int[p.requestedPermissions.length];
				int was = life.get(c.get());
				// Math.min keeps a stopped activity stopped while it is taken no further than
				// paused.
				move(c, Math.min(was, PAUSED)); // the system's dialog is in front meanwhile
				c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
				move(c, was);
			}
		}
		// Finishing activities are removed after all else, with the one below resumed and results
		// delivered.
		for (ActivityController<?> c : new ArrayList<>(stack))
			if (c.get().isFinishing()) finish(c, true);
	}

	private void start(Intent intent, int requestCode) {
		Class<?> type = type(intent);
		// Intents that do not resolve to an activity class of this app are recorded in outside
		// instead.
		if (type == null || !Activity.class.isAssignableFrom(type)) {
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) outside.add(intent); // permissions: see step()
			return;
		}
		// The caller is the activity on top when the start is served, and it exists only for
		// starts that asked for a result.
		Activity caller = requestCode >= 0 ? current() : null;
		// CLEAR_TASK counts only together with NEW_TASK, as the platform requires.
		boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
		if (clearTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// The lowest entry of the target class, or index 0 for a task clear, and all above it
			// are finished without resuming what is below. For example, [A, B, C] with CLEAR_TOP
			// for B leaves A, and a new B goes on it.
			for (int k = 0; k < stack.size(); k++) {
				if (clearTask || stack.get(k).get().getClass() == type) {
					for (ActivityController<?> c : new ArrayList<>(stack.subList(k, stack.size()))) {
						// Each one is marked finishing before it is removed, so a cleared caller
						// higher up (B for C) gets no result.
						c.get().finish();
						finish(c, false);
					}
					break;
				}
			}
		}
		// As on a device, the one below pauses, the new one is created, started, resumed and made
		// visible, and only then does the one below stop.
		ActivityController<?> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) move(below, PAUSED);
		log("start " + type.getSimpleName() + " " + intent.getExtras());
		ActivityController<?> c = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
		// Only the bottom activity reports itself as the task root.
		shadowOf(c.get()).setIsTaskRoot(stack.isEmpty());
		stack.add(c);
		shown.add(c.get());
		callers.put(c.get(), new Object[] {caller, intent, requestCode, null});
		life.put(c.get(), CREATED);
		c.create();
		if (c.get().isFinishing()) return; // finished in onCreate: only destroyed, at the end of the step
		c.start().postCreate(null);
		// PAUSED here stands for started but not resumed, so the move below calls only resume().
		life.put(c.get(), PAUSED); // started
		move(c, RESUMED);
		c.visible();
		if (below != null) move(below, STOPPED);
	}

	/**
	 * The states are ordered so move() can compare them, and CREATED means created but never
	 * started.
	 */
	private static final int CREATED = 0, STOPPED = 1, PAUSED = 2, RESUMED = 3;

	/** Takes the activity through the lifecycle calls from its state to the given one. */
	private void move(ActivityController<?> c, int to) {
		// For example, RESUMED to STOPPED calls pause then stop, STOPPED to RESUMED calls restart
		// then resume, and an equal state calls nothing.
		int from = life.get(c.get());
		if (from == CREATED) return; // finished in onCreate: only destroyed
		if (from == RESUMED && to < RESUMED) c.pause();
		if (from >= PAUSED && to < PAUSED) c.stop();
		if (from == STOPPED && to > STOPPED) c.restart();
		if (from < RESUMED && to == RESUMED) c.resume();
		life.put(c.get(), to);
	}

	private void finish(ActivityController<?> c, boolean resumeBelow) {
		int k = stack.indexOf(c);
		// A controller that is no longer in the stack is ignored, so finishing the same activity
		// twice does nothing.
		if (k < 0) return;
		boolean top = k == stack.size() - 1;
		stack.remove(k);
		Object[] from = callers.remove(c.get());
		log("finish " + c.get().getClass().getSimpleName());
		if (life.get(c.get()) != CREATED) move(c, STOPPED);
		life.remove(c.get());
		c.destroy();
		// The one below comes back only when the finished activity was on top and resumeBelow is
		// set; CLEAR_TOP and after() pass false.
		ActivityController<?> below = top && resumeBelow && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
		if (below != null) move(below, PAUSED); // started again; the result comes before onResume
		// A result goes back only for a start that asked for one and whose caller is still present
		// and not finishing; the code and intent are read from the finished activity's shadow.
		if ((int) from[2] >= 0 && from[0] != null && !((Activity) from[0]).isFinishing())
			shadowOf((Activity) from[0]).receiveResult((Intent) from[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		if (below != null) move(below, RESUMED);
	}

	private Class<?> type(Intent intent) {
		ComponentName name = intent.getComponent();
		// An implicit intent counts only if it resolves to an activity of this app's own package.
		if (name == null) {
			ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
			if (r == null || !r.activityInfo.packageName.equals(app.getPackageName())) return null;
			name = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
		}
		try {
			// The class is loaded and initialised with the app's loader, and a missing class gives
			// null like an unresolved intent.
			return Class.forName(name.getClassName(), true, app.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void log(String text) {
		// The stamp is the wall-clock ms modulo 100000, which wraps every 100 s and is enough to
		// order lines within a test.
		System.out.println("[host] " + (System.currentTimeMillis() % 100000) + " " + text);
	}

	private int port(int id) {
		// The resource must hold a plain integer, or parseInt throws.
		return Integer.parseInt(app.getString(id));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and is kept on the thread's flag.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void after() {
		try {
			for (int k = stack.size() - 1; k >= 0; k--) {
				stack.get(k).get().finish();
				finish(stack.get(k), false);
			}
			for (ServiceController<?> c : services.values())
				c.destroy();
			services.clear();
		} finally {
			Logger.getRootLogger().removeAllAppenders(); // the process ends: the log's output thread stops
			LimeLogConfigurator.setConfigurator(null); // and the next start makes its own
			// The servers are stopped only if a test started them.
			if (servers != null) servers.stop();
		}
	}
}
