/*
 * Runs the update check that happens during log-in against the web server of host.servers(). A
 * newer version makes the app download the apk and changed sounds into the data dir and send an
 * install intent outside the app. The other tests replace or stop the web server to show that
 * turning the screen starts no second check and that an unreachable server brings no install
 * intent.
 */
package rhen.taxiandroid.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.ngui.frmStoyanList;

/** issue 13 job 2: the update check and download against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    @Rule public AppHost host = new AppHost();

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws IOException {
        Path updates = folder.getRoot().toPath();
        byte[] apk = "a newer build".getBytes();
        byte[] sound = "a changed sound".getBytes();
        Files.write(updates.resolve("rhen.taxiandroid.ngui.fort.apk"), apk);
        Files.createDirectories(updates.resolve("sounds"));
        Files.write(updates.resolve("sounds/siren.mp3"), sound);
        // The folder is served as version 1.0.1, which the app must treat as newer.
        host.updates(updates, "1.0.1").launch();
        host.type(R.id.edPozyvnoi, "101");
        host.click("Вход");
        // The install intent shows the download has finished; the wait is up to AppHost.TIMEOUT.
        assertTrue(host.until(() -> !host.outsideIntents().isEmpty(), AppHost.TIMEOUT));

        Intent install = host.outsideIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        String dataDir = TaxiApplication.getInstance().getSettings().getDataDir();
        // Both files land at the same relative paths under the data dir, with the bytes that were
        // served.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(dataDir, "rhen.taxiandroid.ngui.fort.apk")));
        assertArrayEquals(sound, Files.readAllBytes(Paths.get(dataDir, "sounds/siren.mp3")));
    }

    @Test
    public void turningTheScreenKeepsTheRunningCheck() throws IOException {
        int port = host.servers().web.getPort();
        host.servers().web.stop();
        // A bare socket on the web server's port accepts the check but answers only when the test
        // does, so the check stays open across the rotation.
        try (ServerSocket web = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) { // the check waits for its answer
            web.setSoTimeout((int) AppHost.TIMEOUT);
            host.launch();
            host.type(R.id.edPozyvnoi, "101");
            host.click("Вход");
            try (Socket check = web.accept()) {
                host.rotate();
                // Reads up to 4096 bytes of the request, then answers 404 with an empty body,
                // which means no update.
                check.getInputStream().read(new byte[4096]);
                check.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes()); // no update
            }
            web.setSoTimeout(2000);
            // A second connection within 2000 ms would mean the rotated screen began a new check.
            assertThrows(SocketTimeoutException.class, () -> web.accept().close()); // and no second check
        }
    }

    @Test
    public void unreachableWebServerMeansNoUpdate() {
        // With the web server stopped before log-in, the app must still reach the stand list and
        // must send no install intent.
        host.servers().web.stop();
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        assertTrue(host.outsideIntents().isEmpty());
    }
}
