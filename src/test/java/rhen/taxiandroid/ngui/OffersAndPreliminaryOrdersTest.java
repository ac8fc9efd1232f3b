package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.OfferResponse;
import rhen.taxiandroid.packet.PacketClientEventRequest;
import rhen.taxiandroid.packet.ReservationCancelRequest;
import rhen.taxiandroid.packet.ReservationTakeRequest;
import standin.DispatchStandIn;

/** Issue 15: order offers, preliminary offers, the preliminary-orders list and a due reservation. */
@RunWith(RobolectricTestRunner.class)
public class OffersAndPreliminaryOrdersTest {

    @Rule public AppHost host = new AppHost();

    @Test
    public void anOfferCountsDownAndIsAcceptedWithTheMinutes() throws InterruptedException {
        logIn();
        // The first number is the order id, which comes back as "o" in the answer. The second is
        // the countdown in seconds that the timer starts from.
        host.servers().dispatch.command("offer 502 30");
        host.waitFor(frmOrderPredlag.class);
        assertEquals("Откуда: 2.5км. Аэропорт, терминал B", host.text(R.id.tvFrom));
        assertEquals("Регион: Север", host.text(R.id.tvOtherRegionName));
        assertEquals("22 оценки", host.text(R.id.tvRatingCnt));
        assertEquals("≈900\u00a0руб", host.text(R.id.tvOrderCost));
        // The pattern only accepts 10 to 29 seconds, so a match shows that the timer has ticked
        // below its starting 30 at least once within the 3 second poll.
        assertTrue(host.until(() -> host.text(R.id.tvTimer).matches("Таймер: (1|2)\\d сек\\."), 3000)); // counts down from 30

        host.click("Взять");
        host.waitFor(frmMinuteList.class);
        host.click("7 минут(ы)");
        DispatchStandIn.Received answer = host.servers().dispatch.await(OfferResponse.class, 3000);
        // The three values are joined into one string so a mismatch reports them together. A
        // missing key falls back to 0 or false and fails the comparison.
        assertEquals("502 7 true", answer.values.getInt("o", 0) + " " + answer.values.getInt("w", 0) + " " + answer.values.getBoolean("ac", false));
        host.waitFor(frmOrderAccept.class);
        assertTrue(host.text(R.id.tvFrom).endsWith("Аэропорт, терминал B"));
    }

    @Test
    public void anOfferIsRefusedAfterConfirmingAndByItselfAtZero() throws InterruptedException {
        logIn();
        host.servers().dispatch.command("offer 501 30");
        host.waitFor(frmOrderPredlag.class);
        // Refusing needs a second step: the confirmation screen must be answered before any answer
        // is sent.
        host.click("Отказ");
        host.waitFor(frmConfirmation.class);
        host.click("ОТКАЗ");
        assertFalse(host.servers().dispatch.await(OfferResponse.class, 3000).values.getBoolean("ac", true));
        host.waitFor(frmStoyanList.class);

        // With a one-second offer the screen refuses by itself at zero, with no click.
        host.servers().dispatch.command("offer 501 1");
        host.waitFor(frmOrderPredlag.class);
        // The 4000 ms wait leaves room past the one-second countdown for the refusal to arrive.
        DispatchStandIn.Received answer = host.servers().dispatch.await(OfferResponse.class, 4000);
        assertFalse(answer.values.getBoolean("ac", true));
        host.waitFor(frmStoyanList.class);
    }

    @Test
    public void aPreliminaryOfferShowsItsDateAndIsAcceptedOrDeclined() throws InterruptedException {
        long start = System.currentTimeMillis();
        logIn();
        host.servers().dispatch.command("preoffer 601 30");
        host.waitFor(frmReservOrderPredlag.class);
        assertEquals("БРОНИРОВАНИЕ ЗАКАЗА", host.text(R.id.tvTitle));
        String time = host.text(R.id.tvTime);
        // The expected text is built from both the start time and the current time, so the check
        // still passes if the minute changes during login.
        assertTrue(time, time.equals("Время: " + date(start)) || time.equals("Время: " + date(System.currentTimeMillis())));
        host.click("Взять");
        // A preliminary offer is taken straight away, with no minute list, and the answer carries
        // ac=true.
        assertTrue(host.servers().dispatch.await(OfferResponse.class, 3000).values.getBoolean("ac", false));
        host.waitFor(frmStoyanList.class);

        host.servers().dispatch.command("preoffer 601 30");
        host.waitFor(frmReservOrderPredlag.class);
        host.click("Отказ");
        host.waitFor(frmConfirmation.class);
        host.click("ОТКАЗ");
        assertFalse(host.servers().dispatch.await(OfferResponse.class, 3000).values.getBoolean("ac", true));
        host.waitFor(frmStoyanList.class);
    }

    @Test
    public void aPreliminaryOrderFromTheListIsReservedAndCancelled() throws InterruptedException {
        logIn();
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click("Предварит. заказы");
        host.waitFor(frmReservationOrderList.class);
        assertEquals("Предварительные заказы", host.text(R.id.tvStoyanName));
        // rowFrom returns "" until the grid is shown and filled, so endsWith stays false until the
        // list has loaded.
        assertTrue(host.until(() -> rowFrom().endsWith("пр. Победы, 7"), 3000));
        // Before it is taken, the row's background is white. After taking it turns orange, and
        // after cancelling it is white again.
        assertEquals(color(R.color.White), rowColor());

        host.click(rowFrom());
        host.waitFor(frmReservOrderPredlag.class);
        // Opened from the list, the accept button starts disabled and becomes enabled within 8
        // seconds.
        assertFalse(host.current().findViewById(R.id.btnAccept).isEnabled());
        assertTrue(host.until(() -> host.current().findViewById(R.id.btnAccept).isEnabled(), 8000));
        host.click("Взять");
        assertEquals(601, host.servers().dispatch.await(ReservationTakeRequest.class, 3000).values.getInt("o", 0));
        host.waitFor(frmReservationOrderList.class);
        assertTrue(host.until(() -> color(R.color.Orange) == rowColor(), 3000));

        host.click(rowFrom());
        host.waitFor(frmReservOrderPredlag.class);
        // Once the order is reserved, the same accept button carries the refusal caption, and
        // clicking it sends a cancel request for order 601 instead of a take.
        assertEquals("Отказ", host.text(R.id.btnAccept));
        // The click goes by id so it lands on the accept button itself and not on anything else
        // with the same caption.
        host.click(R.id.btnAccept);
        assertEquals(601, host.servers().dispatch.await(ReservationCancelRequest.class, 3000).values.getInt("o", 0));
        host.waitFor(frmReservationOrderList.class);
        assertTrue(host.until(() -> color(R.color.White) == rowColor(), 3000));
    }

    @Test
    public void aDueReservationIsTakenAndOpensTheOrder() throws InterruptedException {
        logIn();
        // The state command with order 601 makes the app open the reservation confirm screen for
        // that order.
        host.servers().dispatch.command("state 13 601");
        host.waitFor(frmReservOrderConfirm.class);
        assertEquals("Откуда: пр. Победы, 7", host.text(R.id.tvFrom));
        host.click("Взять");
        // Taking a due reservation is reported as a client event named do_PredvarSuccess, not as
        // an OfferResponse.
        assertEquals("do_PredvarSuccess", host.servers().dispatch.await(PacketClientEventRequest.class, 3000).values.getString("event", ""));
        host.waitFor(frmOrderAccept.class);
        assertTrue(host.text(R.id.tvFrom).endsWith("пр. Победы, 7"));
    }

    @Test
    public void aDueReservationIsDeclinedAfterConfirming() throws InterruptedException {
        logIn();
        host.servers().dispatch.command("state 13 601");
        host.waitFor(frmReservOrderConfirm.class);
        host.click("Отказ");
        host.waitFor(frmConfirmation.class);
        host.click("ОТКАЗ");
        // Declining after the confirmation screen sends the do_PredvarCancel event and returns to
        // the stand list.
        assertEquals("do_PredvarCancel", host.servers().dispatch.await(PacketClientEventRequest.class, 3000).values.getString("event", ""));
        host.waitFor(frmStoyanList.class);
    }

    private void logIn() {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
    }

    /** The order's time as the screens show it: the stand-in's start + 180 minutes, in the server's zone. */
    private static String date(long start) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The zone is fixed so the expected text does not depend on the test machine's default
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        // Adds 180 × 60000 = 10,800,000 ms in long arithmetic. For example, a start at 10:15 in
        // GMT+3 gives 13:15, and a start after 21:00 rolls over to the next day.
        return format.format(new Date(start + 180 * 60000L));
    }

    private String rowFrom() {
        ViewGroup grid = host.current().findViewById(R.id.gridViewList);
        // A hidden or empty grid gives "" rather than throwing, so this can be polled while the
        // list is still loading.
        return grid.isShown() && grid.getChildCount() > 0 ? ((TextView) grid.getChildAt(0).findViewById(R.id.tvFrom)).getText().toString() : "";
    }

    private int rowColor() {
        ViewGroup grid = host.current().findViewById(R.id.gridViewList);
        // Reads the first row's tvFrom background colour. It needs that row to exist and its
        // background to be a ColorDrawable, so it is only called after rowFrom has found a row.
        return ((ColorDrawable) grid.getChildAt(0).findViewById(R.id.tvFrom).getBackground()).getColor();
    }

    private static int color(int id) {
        // Resolves a colour resource to its ARGB int so it compares directly with
        // ColorDrawable.getColor.
        return RuntimeEnvironment.getApplication().getColor(id);
    }
}
