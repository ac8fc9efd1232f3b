/*
 * Logs in through AppHost and checks the Session service against the dispatch server: after a
 * dropped connection it logs in again without creating a new session and later sends an echo, and
 * when the app is killed its worker thread ends.
 */
package rhen.taxiandroid.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.frmStoyanList;
import rhen.taxiandroid.packet.CreateSessionRequest;
import rhen.taxiandroid.packet.EchoRequest;
import rhen.taxiandroid.packet.LoginRequest;
import standin.DispatchStandIn;

/** issue 13 job 7: a dropped connection is taken up again by itself; an idle one is kept alive. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectJobTest {

    @Rule public AppHost host = new AppHost();

    @Test
    public void droppedConnectionLogsInAgainWithItsSessionKeyAndIdleOneSendsEcho() throws InterruptedException {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        DispatchStandIn dispatch = host.servers().dispatch;
        // The sessionKey of the login is kept, or null if the packet has none.
        String key = dispatch.await(LoginRequest.class, 0).values.getString("sessionKey", null);

        dispatch.command("drop");
        // Two logins in total are the first one and the one after the drop.
        assertTrue(host.until(() -> dispatch.received().stream().filter(r -> r.packet instanceof LoginRequest).count() == 2, AppHost.TIMEOUT));
        assertEquals(key, dispatch.await(LoginRequest.class, 0).values.getString("sessionKey", null));
        // A single CreateSessionRequest shows the reconnect reused the session instead of opening
        // another.
        assertEquals(1, dispatch.received().stream().filter(r -> r.packet instanceof CreateSessionRequest).count());
        // Half a second more gives any screen change caused by the reconnect time to show before
        // the check.
        host.idle(500);
        assertTrue(host.current() instanceof frmStoyanList);

        // nothing sent for the keep-alive interval (15 s): an echo
        assertTrue(host.until(() -> dispatch.received().stream().anyMatch(r -> r.packet instanceof EchoRequest), 20000));
    }

    @Test
    public void destroyedSessionEndsItsWorkerThread() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        // Reflection reads the private field workerThread, so renaming that field breaks this
        // test.
        Field f = Session.class.getDeclaredField("workerThread");
        f.setAccessible(true);
        Thread worker = (Thread) f.get(host.service(Session.class));

        host.kill(); // the service is destroyed: its worker stops, it does not wait on idle
        // The join waits at most TIMEOUT, so isAlive false shows the worker ended within that
        // time.
        worker.join(AppHost.TIMEOUT);
        assertFalse(worker.isAlive());
    }
}
