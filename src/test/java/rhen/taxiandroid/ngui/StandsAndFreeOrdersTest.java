/*
 * Drives the app through the AppHost rule under Robolectric. Each test logs in as 101, then clicks
 * through the stand list, stand menu, confirmation, free-order list and minute list screens while
 * the dispatch server of host.servers() answers or is sent commands. Assertions read the stand
 * grid back through tile, find, tileText and tileColor, which walk the current activity's views to
 * the StoyanBox with a matching name, and read the order grid through rows. Server-driven changes
 * arrive asynchronously, so checks poll with host.until for up to 3000 ms instead of asserting at
 * once.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.FreeOrderTakeRequest;
import standin.DispatchStandIn;

/** Issue 14: the stand tiles, the stand menu, the free-order lists and taking a free order. */
@RunWith(RobolectricTestRunner.class)
public class StandsAndFreeOrdersTest {

    /**
     * JUnit creates a new test-class instance for each test method, so every test gets its own
     * AppHost and starts logged out.
     */
    @Rule public AppHost host = new AppHost();

    @Test
    public void tilesShowTheStandStatusAndAGrowingCountPlaysTheFreeOrderSound() throws IOException {
        // Keeps the shadow of every MediaPlayer created from here on, so the test can later check
        // which data source one was given.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Puts a 44-byte file at sounds/free.wav under the data dir; the test only needs the path
        // to exist.
        File free = new File(TaxiApplication.getInstance().getSettings().getDataDir(), "sounds/free.wav");
        Files.createDirectories(free.getParentFile().toPath());
        Files.write(free.toPath(), new byte[44]);
        // Registers a duration of 100 ms and no preparation delay for that path, so
        // ShadowMediaPlayer can prepare and play it instead of rejecting an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(free.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));

        logIn();
        // Before any check-in a tile shows two counts joined by a dash: Вокзал starts at 0-1 on
        // orange, and Театральная starts at 0-0.
        assertEquals("0-1", tileText("Вокзал"));
        assertEquals(color(R.color.Orange), tileColor("Вокзал"));
        assertEquals("0-0", tileText("Театральная"));
        // Ближ. has a tile of its own that shows a single count, with its distance in
        // nearDistance.
        assertEquals("1", tileText("Ближ."));
        assertEquals("800 м", ((TextView) tile("Ближ.").findViewById(R.id.nearDistance)).getText().toString());
        // find walks the whole grid without a match, so tile returns null rather than a view.
        assertEquals(null, tile("Аэропорт")); // another region

        // After this server command, Театральная is expected to go from 0-0 to 0-1 and a player
        // for free.wav to appear.
        host.servers().dispatch.command("neworder 503 2");
        assertTrue(host.until(() -> "0-1".equals(tileText("Театральная")), 3000));
        // Any recorded player with free.wav as its data source passes; the listener has collected
        // players since before log-in.
        assertTrue(players.stream().anyMatch(p -> DataSource.toDataSource(free.getPath()).equals(p.getDataSource())));
    }

    @Test
    public void checkInOnAStandThenOnAnotherAfterConfirmingAndCheckOut() {
        // A check-in on Вокзал turns its tile to 1/1-1 and green. A check-in on Театральная then
        // needs a confirmation, after which Театральная reads 1/1-0 and Вокзал falls back to 0-1.
        logIn();
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Отметить на стоянке");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> "1/1-1".equals(tileText("Вокзал")), 3000));
        assertEquals(color(R.color.Green), tileColor("Вокзал"));

        host.click("Театральная");
        host.waitFor(frmStoyanMenu.class);
        host.click("Отметить на стоянке");
        host.waitFor(frmConfirmation.class);
        host.click("Отметить на другой стоянке");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> "1/1-0".equals(tileText("Театральная")) && "0-1".equals(tileText("Вокзал")), 3000));

        host.click("Театральная");
        host.waitFor(frmStoyanMenu.class);
        host.click("Снять со стоянки");
        host.waitFor(frmConfirmation.class);
        host.click("Снять с отметки?");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> "0-0".equals(tileText("Театральная")), 3000));
        host.idle(2500); // the stand-in's status after the check-out
        // Read again after the idle wait, so a later server status that brought the check-in back
        // would fail here; the tile must read 0-0 and must not be green.
        assertEquals("0-0", tileText("Театральная"));
        assertFalse(color(R.color.Green) == tileColor("Театральная"));
    }

    @Test
    public void finishDistrictTurnsBlueAndTheCrewsShowInAMessage() {
        // Район окончания turns the tile blue, and Убрать район окончания returns it to the orange
        // seen after log-in.
        logIn();
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Район окончания");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> color(R.color.Blue) == tileColor("Вокзал"), 3000));

        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Убрать район окончания");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> color(R.color.Orange) == tileColor("Вокзал"), 3000));

        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Отметить на стоянке");
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Экипажи");
        host.waitFor(frmMessage.class);
        assertEquals("Список экипажей на стоянке Вокзал", host.text(R.id.tvCaption));
        // The crew list holds the 101 that was just checked in, followed by a comma and a space.
        assertEquals("101, ", host.text(R.id.tvMessage));
    }

    @Test
    public void freeOrdersOfAStandAndTheNearestOnesOfTheRegion() {
        // The same single order appears both in Вокзал's list and in Ближ.
        logIn();
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Свободные заказы");
        host.waitFor(frmFreeOrderList.class);
        assertEquals("Вокзал", host.text(R.id.tvStoyanName));
        // The result of until is not asserted here; the equality below fails instead if no rows
        // come.
        host.until(() -> rows().size() > 0, 3000);
        // rows joins tvFrom and tvTo with a bar, so the from text carries its distance prefix
        // 0.8км.
        assertEquals(List.of("0.8км. ул. Ленина, 1|-> ул. Мира, 10"), rows());
        host.click("Назад");

        host.waitFor(frmStoyanList.class);
        host.click("Ближ.");
        host.waitFor(frmFreeOrderList.class);
        host.until(() -> rows().size() > 0, 3000);
        assertEquals(List.of("0.8км. ул. Ленина, 1|-> ул. Мира, 10"), rows());
    }

    @Test
    public void theStrictSettingAsksForGpsAndACheckIn() {
        // The preference is set before log-in, so it is already in place when the stand list
        // loads.
        host.data("prefs.SHOWFREEORDER_STRICT=1");
        logIn();
        host.click("Ближ.");
        // With the strict setting and no GPS, Ближ. opens a dialog instead of the list, and
        // closing it leaves the stand list on top.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.click("Закрыть");
        assertTrue(host.current() instanceof frmStoyanList);

        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both conditions are met before Ближ. is tried again: location and the GPS provider are
        // turned on here, then a check-in on Вокзал follows.
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Отметить на стоянке");
        host.click("Ближ.");
        host.waitFor(frmFreeOrderList.class);
    }

    @Test
    public void aFreeOrderIsTakenWithTheMinutesAndOpens() throws InterruptedException {
        // Taking the offered order for 5 minutes must send a FreeOrderTakeRequest with o 501 and w
        // 5, and then open the accepted order.
        openFreeOrder();
        host.click("Взять");
        host.waitFor(frmMinuteList.class);
        host.click("5 минут(ы)");
        // await blocks up to 3000 ms for a FreeOrderTakeRequest to reach the dispatch server.
        DispatchStandIn.Received take = host.servers().dispatch.await(FreeOrderTakeRequest.class, 3000);
        assertEquals(501, take.values.getInt("o", 0));
        assertEquals(5, take.values.getInt("w", 0));
        host.waitFor(frmOrderAccept.class);
        assertTrue(host.text(R.id.tvFrom).endsWith("ул. Ленина, 1"));
    }

    @Test
    public void anOrderTakenMeanwhileShowsTheRefusal() {
        openFreeOrder();
        // The server is sent take 501 199 before Взять is pressed, so the take that follows gets
        // the refusal Заказ уже занят.
        host.servers().dispatch.command("take 501 199");
        host.click("Взять");
        host.waitFor(frmMinuteList.class);
        host.click("5 минут(ы)");
        host.waitFor(frmMessage.class);
        assertEquals("Заказ уже занят", host.text(R.id.tvMessage));
    }

    /**
     * Shared path to the offer screen. The stand's free list must hold exactly one row, and
     * clicking its destination text opens frmOrderPredlag with Назад on the cancel button.
     */
    private void openFreeOrder() {
        logIn();
        host.click("Вокзал");
        host.waitFor(frmStoyanMenu.class);
        host.click("Свободные заказы");
        host.waitFor(frmFreeOrderList.class);
        assertTrue(host.until(() -> rows().size() == 1, 3000));
        host.click("-> ул. Мира, 10");
        host.waitFor(frmOrderPredlag.class);
        assertEquals("Откуда: 0.8км. ул. Ленина, 1", host.text(R.id.tvFrom));
        assertEquals("Назад", host.text(R.id.btnCansel));
    }

    /**
     * Waits for Вокзал's tile as well as the screen, because the stand list can be on top before
     * its tiles are filled.
     */
    private void logIn() {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> tile("Вокзал") != null, 3000));
    }

    /** The tile (StoyanBox) whose name reads this, or null. */
    private View tile(String name) {
        // Searches only under gridView1 of the current activity. On a screen without it,
        // findViewById gives null and find returns null.
        return find(host.current().findViewById(R.id.gridView1), name);
    }

    /**
     * Depth-first search. A StoyanBox matches when its stoyanName text equals name; otherwise
     * every child of a ViewGroup is searched in order, including a StoyanBox that didn't match,
     * and the first hit wins.
     */
    private static View find(View v, String name) {
        if (v instanceof StoyanBox && name.contentEquals(((TextView) v.findViewById(R.id.stoyanName)).getText())) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View found = find(((ViewGroup) v).getChildAt(k), name);
            if (found != null) return found;
        }
        return null;
    }

    private String tileText(String name) {
        View tile = tile(name);
        // Returns null for a missing tile, so lambdas inside until can compare with equals without
        // a null check.
        return tile == null ? null : ((TextView) tile.findViewById(R.id.stoyanEkip)).getText().toString();
    }

    private int tileColor(String name) {
        // Expects the tile to exist and to have a ColorDrawable background; a missing tile throws
        // NullPointerException.
        return ((ColorDrawable) tile(name).getBackground()).getColor();
    }

    private static int color(int id) {
        // Resolves a colour resource to the same int that ColorDrawable.getColor returns, so the
        // two compare with ==.
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    /** The shown order rows as "from|to". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Activity list = host.current();
        ViewGroup grid = list.findViewById(R.id.gridViewList);
        // The loop ends at once when the grid isn't shown, so a hidden list reads as empty.
        for (int k = 0; grid.isShown() && k < grid.getChildCount(); k++)
            rows.add(((TextView) grid.getChildAt(k).findViewById(R.id.tvFrom)).getText() + "|" + ((TextView) grid.getChildAt(k).findViewById(R.id.tvTo)).getText());
        return rows;
    }
}
