/*
 * Serves taxiandroid.ver from a local HttpServer whose body is the header field plus a newline,
 * points AppSettings at it, and sets the app's versionName to 2.5.13. UpdateChecker.check then
 * runs against several headers: it reports an update for 2.5.14 and for 2.5.1 and none for the
 * same version. UpdateDownloader.needsUpdate must agree.
 */
package rhen.taxiandroid.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rhen.taxiandroid.ngui.TaxiApplication;

/** The app's version against the header of the server's taxiandroid.ver, as the update check and download compare them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread changes it
     * between checks.
     */
    private volatile String header;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for
        // setUpdatePort.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/taxiandroid/taxiandroid.ver", exchange -> {
            byte[] body = (header + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void versionsCompareByWholeParts() {
        TaxiApplication app = (TaxiApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.13";
        AppSettings settings = app.getSettings();
        settings.setServerHost("localhost");
        settings.setUpdatePort(server.getAddress().getPort());

        header = "2.5.14";
        assertTrue("a newer version on the server", new UpdateChecker(settings).check());
        header = "2.5.13";
        assertFalse("the same version and no files", new UpdateChecker(settings).check());
        header = "2.5.1";
        assertTrue("2.5.1 is not the app's 2.5.13", new UpdateChecker(settings).check());
        // With the file store in STATE_PENDING, needsUpdate also answers true for the 2.5.1
        // header.
        settings.getFileStore().setState(ApkManifest.STATE_PENDING);
        assertTrue("the download sees the same", new UpdateDownloader(settings, null).needsUpdate());
    }
}
