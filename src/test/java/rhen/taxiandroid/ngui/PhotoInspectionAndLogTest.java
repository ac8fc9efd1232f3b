package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
        ShadowLog.stream = System.out;
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        DispatchStandIn dispatch = host.servers().dispatch;

        dispatch.command("state 2");
        host.waitFor(frmStateClient.class);
        host.click("Пройти фотоосмотр");
        host.waitFor(frmConfirmation.class);
        assertEquals("Сфотографируйте автомобиль", host.text(R.id.tvConfirm));
        host.click(R.id.btnConfirm);
        host.waitFor(frmPhotoOsmotr.class);
        for (String slot : new String[] {"Спереди", "Сзади"}) {
            host.click(slot);
            host.click("СДЕЛАТЬ ФОТО"); // the camera focuses, then hands over its picture
            host.click("ОК");
        }
        host.click("ОТПРАВИТЬ");

        DispatchStandIn.Received sizes = dispatch.await(FirstOsmotrRequest.class, 5000);
        assertEquals(2, sizes.values.getInt("cnt", 0));
        assertNotNull(dispatch.await(InspectionWithPhotoRequest.class, 5000));
        assertTrue(dispatch.await(FinishOsmotrRequest.class, 5000).values.getInt("lenPhoto", 0) > 0);

        // the dispatcher rejects the rear photo: the inspection opens again with the verdicts
        host.waitFor(frmStateClient.class);
        assertEquals("Фотоосмотр не пройден", host.text(R.id.tvStateClient));
        host.click("Пройти фотоосмотр");
        host.click(R.id.btnConfirm);
        host.waitFor(frmPhotoOsmotr.class);
        host.click("Сзади");
        assertEquals("Номер не читается", host.text(R.id.tvRejectionReason));
        host.click("ПЕРЕСНЯТЬ");
        host.click("СДЕЛАТЬ ФОТО");
        host.click("ОК");
        host.click("ОТПРАВИТЬ");
        assertNotNull(dispatch.await(FinishOsmotrRequest.class, 5000));
        host.waitFor(frmStoyanList.class);
    }
}
