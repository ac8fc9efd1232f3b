package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.FinishOsmotrRequest;
import rhen.taxiandroid.packet.FirstOsmotrRequest;
import rhen.taxiandroid.packet.InspectionWithPhotoRequest;
import standin.DispatchStandIn;

/** Issue 19: photo inspection with the camera, sent to the dispatcher; the remote log. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInspectionAndLogTest {

    @Rule public AppHost host = new AppHost().data("photo.2=Сзади|Номер не читается");

    @Test
    public void photosOfEverySlotReachTheDispatcherAndARejectedOneIsRetaken() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        DispatchStandIn dispatch = host.servers().dispatch;

        // The state command opens the client-state screen, which offers the photo inspection.
        dispatch.command("state 2");
        host.waitFor(frmStateClient.class);
        host.click("Пройти фотоосмотр");
        host.waitFor(frmConfirmation.class);
        assertEquals("Сфотографируйте автомобиль", host.text(R.id.tvConfirm));
        host.click(R.id.btnConfirm);
        host.waitFor(frmPhotoOsmotr.class);
        // Each slot is opened, shot and confirmed in turn, so every slot holds a photo before
        // sending.
        for (String slot : new String[] {"Спереди", "Сзади"}) {
            host.click(slot);
            host.click("СДЕЛАТЬ ФОТО"); // the camera focuses, then hands over its picture
            host.click("ОК");
        }
        host.click("ОТПРАВИТЬ");

        // Sending begins with a request whose cnt equals the number of photos, here 2, followed by
        // the photo request and a finish request with a nonzero lenPhoto.
        DispatchStandIn.Received sizes = dispatch.await(FirstOsmotrRequest.class, 5000);
        assertEquals(2, sizes.values.getInt("cnt", 0));
        assertNotNull(dispatch.await(InspectionWithPhotoRequest.class, 5000));
        assertTrue(dispatch.await(FinishOsmotrRequest.class, 5000).values.getInt("lenPhoto", 0) > 0);

        // the dispatcher rejects the rear photo: the inspection opens again with the verdicts
        host.waitFor(frmStateClient.class);
        // After the data-file verdict the state screen reports the failure, and the inspection can
        // be started again.
        assertEquals("Фотоосмотр не пройден", host.text(R.id.tvStateClient));
        host.click("Пройти фотоосмотр");
        host.click(R.id.btnConfirm);
        host.waitFor(frmPhotoOsmotr.class);
        host.click("Сзади");
        // Opening the rejected slot shows the reason from the data line.
        assertEquals("Номер не читается", host.text(R.id.tvRejectionReason));
        host.click("ПЕРЕСНЯТЬ");
        host.click("СДЕЛАТЬ ФОТО");
        host.click("ОК");
        host.click("ОТПРАВИТЬ");
        assertNotNull(dispatch.await(FinishOsmotrRequest.class, 5000));
        // The retaken set is sent again, and this time the app returns to the stand list.
        host.waitFor(frmStoyanList.class);
    }

    @Test
    public void theStandMenuOpensThePhotoInspection() {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Фотоосмотр");
        host.waitFor(frmPhotoOsmotr.class);
        host.click("Спереди");
        host.click("СДЕЛАТЬ ФОТО");
        host.click("ОК");
        host.click("ОТПРАВИТЬ"); // not every slot holds a photo yet
        assertTrue(host.texts().contains("Для отправки фотографий необходимо сделать все снимки"));
    }

    @Test
    public void logLinesReachTheUploadAddressAtTheServersLevel() throws Exception {
        String text = "строка журнала " + UUID.randomUUID(); // other runs on these ports upload their own lines
        host.logIn("101", null); // the data file's LOG_LEVEL is 1: info
        host.waitFor(frmStoyanList.class);
        host.servers().dispatch.command("state 15 " + text); // the state saved is logged with its message
        assertTrue(host.until(() -> host.servers().web.uploadedLogs().stream().anyMatch(body -> body.contains(text)), 8000));
    }

    @Test
    public void nothingIsSentAtLevelZero() throws Exception {
        String text = "строка журнала " + UUID.randomUUID();
        // The level is overridden before login, so the app starts with logging at 0.
        host.data("prefs.LOG_LEVEL=0");
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        host.servers().dispatch.command("state 15 " + text);
        // Waiting for the state screen shows that the state, and with it the message, has been
        // handled before the quiet period starts.
        host.waitFor(frmStateClient.class);
        host.idle(6000); // past one send period of the log's output thread
        // A negative check: after the wait no uploaded body may hold the text.
        assertFalse(host.servers().web.uploadedLogs().stream().anyMatch(body -> body.contains(text)));
    }
}
