/*
 * Robolectric tests of the log pipeline. A line logged through SLF4J is expected to land in the
 * LogDbOpenHelper store and stay there while no upload URL is set. Once updateLogSendApiUrl points
 * at a local HttpServer, the line is expected to be POSTed under /autocabinet/uploadlog and then
 * removed from the store. A third test checks how updateLogLevel maps a server value to the log4j
 * root level and to the value kept in shared preferences. setUp and tearDown both clear the root
 * appenders and the configurator, so each test gets its own LimeLogConfigurator.
 */
package rhen.taxiandroid.system.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class LogAppenderTest {

	private LimeLogConfigurator configurator;
	private LogDbOpenHelper store;
	private HttpServer server;

	@Before
	public void setUp() {
		// one configurator a process: drop the one an earlier test's application made
		Logger.getRootLogger().removeAllAppenders();
		LimeLogConfigurator.setConfigurator(null);
		configurator = LimeLogConfigurator.Companion.getInstance();
		// Level 2 maps to DEBUG (see logLevelFromServerValue), so the INFO lines the tests log
		// pass the root level.
		configurator.updateLogLevel(2);
		store = new LogDbOpenHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		store.close();
		Logger.getRootLogger().removeAllAppenders();
		LimeLogConfigurator.setConfigurator(null);
		// Only the upload test sets server. stop(0) closes it without waiting for open exchanges.
		if (server != null) server.stop(0);
	}

	@Test
	public void loggedLineIsStoredAndStaysWithoutUploadUrl() throws Exception {
		LoggerFactory.getLogger(LogAppenderTest.class).info("kept line");
		configurator.getAppender().getOutput().flush();
		Thread.sleep(6000); // past one send period of the output thread

		boolean kept = false;
		// The rows are searched for the level prefix plus the message text. Rows left by other
		// logging don't break the test, and one matching row is enough.
		for (Message message : store.select(100)) kept |= message.getMessage().contains("INFO : kept line");
		assertTrue(kept);
	}

	@Test
	public void storedLinesArePostedToTheUploadUrlAndDeleted() throws Exception {
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which is read back through getAddress() for the
		// upload URL. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/autocabinet/uploadlog", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read gives -1 at the end of the body, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			posts.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();

		LoggerFactory.getLogger(LogAppenderTest.class).info("sent line");
		configurator.getAppender().getOutput().flush();
		// The URL is set only after the flush, so the line is already waiting when uploading
		// starts. The post reaches the handler only if the code under test adds a path under
		// /autocabinet/uploadlog to this host-and-port base.
		configurator.updateLogSendApiUrl("http://127.0.0.1:" + server.getAddress().getPort());

		// The test waits up to 20 s for the first post. A timeout gives null, which fails the
		// assertion with the message "null".
		String post = posts.poll(20, TimeUnit.SECONDS);
		assertTrue(String.valueOf(post), post != null && post.startsWith("POST ") && post.contains("INFO : sent line"));
		// Deletion may come after the 200 reply, so the store is polled every 100 ms for up to 5 s
		// before the final check.
		long end = System.currentTimeMillis() + 5000;
		while (!store.select(10).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
		assertEquals(0, store.select(10).size());
	}

	@Test
	public void logLevelFromServerValue() {
		Context context = RuntimeEnvironment.getApplication();
		// Server value 7 is outside 0..2. It turns logging OFF but is stored as 1, while 0, 1 and
		// 2 give OFF, INFO and DEBUG and are stored unchanged.
		int[] levels = {0, 1, 2, 7};
		Level[] applied = {Level.OFF, Level.INFO, Level.DEBUG, Level.OFF};
		int[] stored = {0, 1, 2, 1};
		for (int i = 0; i < levels.length; i++) {
			configurator.updateLogLevel(levels[i]);
			assertEquals(applied[i], Logger.getRootLogger().getLevel());
			// The default of -1 makes a missing preference fail instead of passing as 0.
			assertEquals(stored[i], context.getSharedPreferences("limeLogSharedPrefs", 0).getInt("logLevel", -1));
		}
	}
}
