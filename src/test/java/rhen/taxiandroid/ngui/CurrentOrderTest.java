/*
 * These tests drive the current-order screen through AppHost. Each test logs in, places the car
 * with a GPS fix and has the dispatch server push order 511 with a "state 6 511" command. The
 * tests then check the screen texts, the order menu, calling the client, arriving at the address
 * and opening route points in an installed app. Helper methods set the car's position and register
 * fake apps with Robolectric's package manager, so that navigator lookups find exactly the apps a
 * test has installed.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.MessageToServer;
import rhen.taxiandroid.packet.PacketClientEventRequest;
import standin.DispatchStandIn;

/** Issue 16: the current order (511 in the stand-in's data), its menu, route points and navigators. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {

    /**
     * CALLCLIENT_DIRECT=1 makes the call button dial the client itself. The test that sets the
     * data again without this key sees the call go through the dispatcher instead.
     */
    @Rule public AppHost host = new AppHost().data("prefs.CALLCLIENT_DIRECT=1", "prefs.LIMDIST_ENABLE_TAX=300");

    /** Logs in, stands 1.5 km north of the order's address and gets order 511 from the dispatcher. */
    private frmOrderAccept takeOrder() {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        // This latitude is 0.0135° north of the order's origin (55.751). At about 111 km per
        // degree, that is the 1.5 km the "Откуда" line shows.
        fix(55.7645, 37.618);
        host.servers().dispatch.command("state 6 511");
        frmOrderAccept screen = host.waitFor(frmOrderAccept.class);
        // Waits past at least one refresh of the order screen, so the distance and timer texts
        // reflect the fix before anyone reads them.
        host.idle(1200);
        return screen;
    }

    @Test
    public void orderShowsAndChanges() {
        frmOrderAccept screen = takeOrder();
        assertEquals("Откуда: 1.5км. ул. Ленина, 1", host.text(R.id.tvFrom));
        assertEquals("Куда: ул. Мира, 10", host.text(R.id.tvTo));
        assertEquals("Клиент: Сидоров", host.text(R.id.tvClient));
        assertEquals("Комментарий: Подъезд 2", host.text(R.id.tvComments));
        // Amount and currency are joined by a no-break space (U+00A0). A plain space in the
        // expected text would fail.
        assertEquals("350\u00a0руб", host.text(R.id.tvOrderCost));
        // The actual text is passed as the failure message. Either minute value is accepted
        // because time passes between the order arriving and this check.
        assertTrue(host.text(R.id.tvTimer), host.text(R.id.tvTimer).matches("Таймер: 0[34]:\\d\\d сек\\."));
        assertEquals("Такcометр", host.text(R.id.btnLeft));
        ViewGroup parent = screen.findViewById(R.id.parentLayout);
        // The status bar must be the last child of parentLayout. The satellite count of 8 is the
        // last argument that fix passes to host.fix.
        assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof StatusBarView);
        assertEquals("8", host.text(R.id.tvSatCount));

        // Changing the destination on the server first shows a notice screen. Only after it is
        // closed and the screen refreshes does the new "Куда" text appear.
        host.servers().dispatch.command("orderinfo 511 to=Вокзал");
        host.waitFor(frmMessage.class);
        assertEquals("Изменение данных по заказу!", host.text(R.id.tvMessage));
        host.click(R.id.btnExit);
        host.waitFor(frmOrderAccept.class);
        host.idle(1200);
        assertEquals("Куда: Вокзал", host.text(R.id.tvTo));
    }

    @Test
    public void menuCallsArrivesAndOpensScreens() throws InterruptedException {
        takeOrder();
        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click(R.id.btnCall);
        // The dial intent is the most recent intent sent outside the app. Its tel: number comes
        // from the order data.
        Intent dial = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000001", dial.getDataString());

        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click(R.id.btnToAddress);
        // The car is still 1.5 km away, so arrival is refused with a message and no packet is
        // sent.
        host.waitFor(frmMessage.class);
        assertEquals("Вы находитесь не по адресу!", host.text(R.id.tvMessage));
        host.click(R.id.btnExit);

        // Moves the car onto the order's origin, so the next arrival attempt passes the distance
        // check.
        fix(55.751, 37.618);
        host.waitFor(frmOrderAccept.class);
        host.idle(1100); // its refresh checks the position once a second
        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click(R.id.btnToAddress);
        // Blocks for up to 5000 ms until the dispatcher receives a client-event packet. The
        // packet's "event" value names the action.
        DispatchStandIn.Received arrived = host.servers().dispatch.await(PacketClientEventRequest.class, 5000);
        assertEquals("event_Arrived", arrived.values.getString("event", ""));
        host.waitFor(frmOrderAccept.class);
        host.click("Меню");
        // Once arrival has been reported, the menu's "to address" button is disabled, so arrival
        // cannot be sent twice.
        assertTrue(!host.waitFor(frmOrderAcceptMenu.class).findViewById(R.id.btnToAddress).isEnabled());

        host.click("Сообщение диспетчеру");
        host.waitFor(frmMessageList.class);
    }

    @Test
    public void callGoesThroughTheDispatcherWhenDirectCallsAreOff() throws InterruptedException {
        // Without CALLCLIENT_DIRECT, the call button sends a text request to the dispatcher
        // instead of dialing.
        host.data("prefs.LIMDIST_ENABLE_TAX=300"); // direct calls off (default)
        takeOrder();
        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click(R.id.btnCall);
        DispatchStandIn.Received m = host.servers().dispatch.await(MessageToServer.class, 5000);
        assertEquals("Соедините меня с клиентом", m.values.getString("m", ""));
        // Checks every recorded outside intent, not just the last one, so a dial at any point
        // fails the test.
        assertTrue(host.outsideIntents().stream().noneMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())));

        host.waitFor(frmOrderAccept.class);
        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click("Предварит. заказы");
        host.waitFor(frmReservationOrderList.class);
    }

    @Test
    public void routePointsOpenTheChosenNavigator() {
        takeOrder();
        // With activity checking on, starting an intent that no installed app handles fails, and
        // the app shows its "not installed" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device refuses apps that are not there
        host.click("Навител");
        assertEquals("Навител не установлен...", ShadowToast.getTextOfLatestToast());

        // Only the first app gets a geo filter. The second app is reached through its explicit
        // component, as the next assertion shows.
        install("com.example.maps", "Карты", true);
        install("com.navitel", "Навител", false);
        host.click("Навител");
        assertEquals(new ComponentName("com.navitel", "com.navitel.Navitel"), lastOutside().getComponent());

        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click("Карта");
        host.waitFor(frmChooseAddress.class);
        host.click("Откуда: ул. Ленина, 1");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView apps = chooser.findViewById(R.id.listView);
        // The app chooser lists two entries. Ticking the checkbox before picking one makes the
        // choice remembered, so the later "Куда" tap opens no chooser.
        assertEquals(2, apps.getCount());
        chooser.findViewById(R.id.checkBox).performClick();
        apps.performItemClick(null, 0, 0); // "Карты"
        host.waitFor(frmOrderAcceptMenu.class);
        // The geo point uses the same coordinates as the origin the car moved to for arrival. The
        // query repeats those coordinates with a label.
        assertEquals("geo:55.751,37.618?q=55.751%2C37.618(%D1%83%D0%BB.%20%D0%9B%D0%B5%D0%BD%D0%B8%D0%BD%D0%B0%2C%201)", lastOutside().getDataString());
        assertEquals("com.example.maps", lastOutside().getPackage());

        host.click("Карта");
        host.waitFor(frmChooseAddress.class);
        host.click("Куда : ул. Мира, 10"); // the remembered app, no chooser
        host.waitFor(frmOrderAcceptMenu.class);
        assertEquals("geo:55.781,37.633?q=55.781%2C37.633(%D1%83%D0%BB.%20%D0%9C%D0%B8%D1%80%D0%B0%2C%2010)", lastOutside().getDataString());

        // An empty adrtolist clears the destination list. After the change notice, "Навигатор"
        // starts the remembered app's launcher activity instead of a geo view.
        host.servers().dispatch.command("orderinfo 511 adrtolist=");
        host.waitFor(frmMessage.class);
        host.click(R.id.btnExit);
        host.waitFor(frmOrderAccept.class);
        host.click("Меню");
        host.waitFor(frmOrderAcceptMenu.class);
        host.click("Карта");
        host.waitFor(frmChooseAddress.class);
        host.click("Навигатор");
        assertEquals(Intent.ACTION_MAIN, lastOutside().getAction());
        assertEquals("com.example.maps", lastOutside().getComponent().getPackageName());
    }

    /**
     * Returns the most recent outside intent. This throws IndexOutOfBoundsException if none has
     * been recorded.
     */
    private Intent lastOutside() {
        return host.outsideIntents().get(host.outsideIntents().size() - 1);
    }

    /** Installs an app with a launcher activity, which shows geo points when geo is set. */
    private static void install(String pkg, String label, boolean geo) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The navigator package gets the class suffix ".Navitel" and every other package gets
        // ".Main". The explicit-component assertion depends on this exact name.
        ComponentName main = new ComponentName(pkg, pkg + (pkg.equals("com.navitel") ? ".Navitel" : ".Main"));
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = main.getClassName();
        activity.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The activity shares the package's ApplicationInfo, so both carry the same label.
        activity.applicationInfo = info.applicationInfo;
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // The view filter needs CATEGORY_DEFAULT because Android adds that category to implicit
        // intents passed to startActivity. Without it, geo: URIs would not match this app.
        if (geo) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme("geo");
            packages.addIntentFilterForActivity(main, view);
        }
    }

    /** The car stands here. */
    private void fix(double lat, double lon) {
        // The last argument is the satellite count that tvSatCount shows as "8".
        host.fix(lat, lon, 0, System.currentTimeMillis(), 8);
    }
}
