/*
 * These tests walk the login flows a driver goes through, using AppHost against the dispatch and
 * web servers. The call sign chooses the server's answer: 101 logs in without a password, 102 with
 * a wrong password fails, 102 with the right one leads to vehicle and driver choice, and 103 meets
 * a closed shift. Each test checks the screens shown, the packets sent and in what order, and the
 * values left in AppSettings.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.CreateSessionRequest;
import rhen.taxiandroid.packet.LoginRequest;
import rhen.taxiandroid.system.AppSettings;
import standin.DispatchStandIn;

/** issue 13 jobs 1, 3, 4, 5: from the start to the logged-in stand list, as a driver does it. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule public AppHost host = new AppHost();

    /**
     * Reads the live application's settings on every call, so values written during login are
     * seen.
     */
    private AppSettings settings() {
        return TaxiApplication.getInstance().getSettings();
    }

    @Test
    public void emptyCallSignOrPasswordShowsItsErrorAndSendsNothing() {
        host.launch();
        // An empty call sign is rejected on the screen before any connection is made.
        host.click("Вход");
        assertEquals("Необходимо указать позывной", host.text(R.id.tvPozivnoyError));
        host.type(R.id.edPozyvnoi, "101");
        // Ticking cbKnowPassword makes the password field required.
        host.click(R.id.cbKnowPassword);
        host.click("Вход");
        assertEquals("Необходимо указать пароль", host.text(R.id.tvPasswordError));
        // Gives any background start a moment to run. The session service must then still be
        // absent and the dispatcher must have received nothing.
        host.idle(300);
        assertNull(host.service(Session.class));
        assertTrue(host.servers().dispatch.received().isEmpty());
    }

    @Test
    public void logInReachesTheStandList() throws InterruptedException {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        assertTrue(host.wasShown(frmLicenseInfo.class) && host.wasShown(frmConnecting.class));
        // Once the license screen has been shown, the flag is cleared so it does not appear again.
        assertFalse(settings().shouldShowLicense());
        List<DispatchStandIn.Received> sent = host.servers().dispatch.received();
        // A session is created before the login request is sent, and the check relies on exactly
        // that order.
        assertTrue(sent.get(0).packet instanceof CreateSessionRequest && sent.get(1).packet instanceof LoginRequest);
        // Stand names arrive after login, so this polls the screen texts for up to 2000 ms.
        assertTrue(host.until(() -> host.texts().containsAll(List.of("Вокзал", "Театральная")), 2000));
        assertEquals(101, settings().getCallSign());
        assertTrue(host.servers().web.requests().contains("GET /taxiandroid/taxiandroid.ver")); // at the app's version
        assertTrue(host.outsideIntents().isEmpty());
    }

    @Test
    public void launcherTappedAgainKeepsTheRunningApp() {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        host.launch(); // the extra welcome screen closes at once
        host.waitFor(frmStoyanList.class);
        // Two welcome screens have been shown in total: the first launch and the one that closes
        // again because the app is already running.
        assertEquals(2, host.shown().stream().filter(frmWelcome.class::isInstance).count());
    }

    @Test
    public void wrongPasswordComesBackToTheWelcomeScreen() {
        host.logIn("102", "wrong12");
        // A second welcome screen means the app came back to the start after the server rejected
        // the password.
        assertTrue(host.until(() -> host.shown().stream().filter(frmWelcome.class::isInstance).count() == 2, AppHost.TIMEOUT));
        assertEquals("Ошибка! Неверный позывной или пароль!", host.text(R.id.tvConnectError));
        assertEquals("102", host.text(R.id.edPozyvnoi));
        // A failed login stores no call sign (0) and leaves no pending login.
        assertEquals(0, settings().getCallSign());
        assertNull(settings().getPendingLogin());
    }

    @Test
    public void vehicleAndDriverAreChosenWithThePin() {
        host.logIn("102", "secret1");
        host.waitFor(frmAuth.class);
        host.choose(R.id.spAuto, "Skoda Octavia В002ВВ");
        host.choose(R.id.spDriver, "Петров П.П.");
        host.type(R.id.edPinCode, "9999");
        host.click("ОК");
        // A wrong PIN reopens the auth screen, so a second frmAuth instance is shown.
        assertTrue(host.until(() -> host.shown().stream().filter(frmAuth.class::isInstance).count() == 2, AppHost.TIMEOUT));
        assertEquals("Неверный пин-код водителя!", host.text(R.id.tvPicodeError));
        host.type(R.id.edPinCode, "1234");
        host.click("ОК");
        host.waitFor(frmStoyanList.class);
        // reduce keeps the last session request, which is the one sent with the correct PIN. The
        // earlier one carried 9999.
        DispatchStandIn.Received chosen = host.servers().dispatch.received().stream()
                .filter(r -> r.packet instanceof CreateSessionRequest).reduce((a, b) -> b).get();
        // Joins vehicle id, driver id and PIN into "11 2 1234". The first two values come from the
        // items chosen in the spinners.
        assertEquals("11 2 1234", chosen.values.getString("vehicleid", "") + " " + chosen.values.getString("driverid", "") + " " + chosen.values.getString("pincode", ""));
    }

    @Test
    public void closedShiftIsOpenedFromItsScreen() {
        host.logIn("103", "secret2");
        host.waitFor(frmOpenSmena.class);
        assertEquals("Смена закрыта", host.text(R.id.textView1));
        host.click("Открыть смену");
        host.waitFor(frmStoyanList.class);
    }
}
