/*
 * These tests cover the main menu, dispatcher messages, history, client-state screens, web pages
 * and push messages. Most tests log in as 101 and reach the stand list. The menu helper opens the
 * main menu from there, records its texts in menuTexts and taps an item. Server commands ("state N
 * text", "msg N caption|text") push screens to the app, and await or received check what the app
 * sends back. The page helper reads the URL last loaded by the top screen's web view, which is how
 * cabinet, news and payment pages are checked.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.CreditRequest;
import rhen.taxiandroid.packet.DelayPhotoInspectionRequest;
import rhen.taxiandroid.packet.FCMTokenRequest;
import rhen.taxiandroid.packet.LoginRequest;
import rhen.taxiandroid.packet.MessageToServer;
import rhen.taxiandroid.packet.PacketChangeFlagForAuto;
import rhen.taxiandroid.packet.PacketClientEventRequest;
import rhen.taxiandroid.system.AppSettings;
import standin.DispatchStandIn;

/** Issue 18: the main menu, messages, history, client-state screens, news and push. */
@RunWith(RobolectricTestRunner.class)
public class MenuMessagesStatesTest {

    @Rule public AppHost host = new AppHost();

    @Test
    @Config(qualifiers = "h800dp") // the whole menu on the screen
    public void mainMenuTogglesRegionMapPhotoAndExit() throws Exception {
        // Registers a map app with a geo view filter and a launcher filter, so the menu's "Карта"
        // item has something to open.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main"); // an installed map app
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(maps);
        packages.addIntentFilterForActivity(maps, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "geo"));
        packages.addIntentFilterForActivity(maps, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null));
        host.logIn("101", null);
        DispatchStandIn dispatch = host.servers().dispatch;
        AppSettings settings = ((TaxiApplication) RuntimeEnvironment.getApplication()).getSettings();

        // Tapping "Назад" still records the menu's texts first, so the full list can be checked
        // without opening any screen.
        menu("Назад"); // the items the server's settings allow (no payment by card; photo slots, meet orders, two regions)
        // asList equality checks the order of the items as well as which items are present.
        assertEquals(Arrays.asList("Сообщение диспетчеру", "Предварит. заказы", "Таксометр", "Карта", "Выход", "Фотоосмотр", "Тревога",
                "Личный кабинет", "Св.заказы", "История", "Режим", "Включить назначение встречных заказов",
                "Включить назначение предварительных заказов", "Регион: Центр", "Назад"), menuTexts);

        // Reads the sound setting first, so the toggle is checked as a flip from whatever value it
        // had.
        boolean sound = settings.isSoundFreeOrder();
        menu("Св.заказы");
        assertEquals(!sound, settings.isSoundFreeOrder());

        String theme = settings.getThemeMode();
        menu("Режим");
        assertFalse(theme.equals(settings.getThemeMode()));

        menu("Включить назначение встречных заказов");
        // Meet orders use flagtype 0. The getBoolean default of false means a missing mofa value
        // fails the check.
        DispatchStandIn.Received flag = dispatch.await(PacketChangeFlagForAuto.class, 5000);
        assertEquals(0, flag.values.getInt("flagtype", -1));
        assertTrue(flag.values.getBoolean("mofa", false));
        menu("Выключить назначение встречных заказов"); // the label follows the flag
        // Here the default is true, so only an explicit false passes.
        assertFalse(dispatch.await(PacketChangeFlagForAuto.class, 5000).values.getBoolean("mofa", true));

        menu("Включить назначение предварительных заказов");
        flag = dispatch.await(PacketChangeFlagForAuto.class, 5000);
        // Preliminary orders use flagtype 1.
        assertEquals(1, flag.values.getInt("flagtype", -1));
        assertTrue(flag.values.getBoolean("mofa", false));

        menu("Регион: Центр");
        host.click("Север");
        // Choosing a region in the list updates the current region stored in settings.
        assertEquals("Север", settings.getCurrentRegion().getName());

        menu("Карта");
        assertEquals("com.example.maps", host.outsideIntents().get(host.outsideIntents().size() - 1).getComponent().getPackageName());

        menu("Фотоосмотр");
        host.waitFor(frmConfirmation.class);
        host.click("Фотоосмотр");
        host.waitFor(frmPhotoOsmotr.class);
        // Cancels the photo inspection and leaves its screen, so the next menu call finds the
        // stand list again.
        host.click("ОТМЕНА");
        host.click("Выход");

        menu("Выход");
        host.waitFor(frmConfirmation.class);
        host.click("ВЫХОД");
        // After exit is confirmed, the session service must stop within 5 s.
        assertTrue(host.until(() -> host.service(Session.class) == null, 5000));
    }

    @Test
    public void mainMenuOpensPreliminaryOrdersAndTheMeter() {
        host.logIn("101", null);
        menu("Предварит. заказы");
        host.waitFor(frmReservationOrderList.class);
        host.click("Назад");
        menu("Таксометр");
        host.waitFor(frmGPSMeter.class);
    }

    @Test
    public void newsFeaturesCabinetAndPaymentPagesOpenFromTheServerAddress() {
        // These keys turn on breaking news with index 7, the features page and payment by card.
        host.data("prefs.BREAKINGNEWSID=7", "prefs.SHOWFEATURES=1", "prefs.PAYBYCARDENABLED=1");
        host.logIn("101", null);
        // All pages are built from the web server's own base URL plus "/autocabinet/".
        String cabinet = host.servers().web.getUrl() + "/autocabinet/";
        host.waitFor(frmNews.class); // news and features open over the stand list at the start
        // The features page opens first. Closing it shows the news page, whose idx comes from
        // BREAKINGNEWSID.
        assertEquals(cabinet + "features", page());
        host.click("Закрыть");
        host.waitFor(frmNews.class);
        assertEquals(cabinet + "fullnews?idx=7", page());
        host.click("Закрыть");

        menu("Личный кабинет");
        host.waitFor(frmNews.class);
        assertEquals(cabinet + "news", page());
        host.click("Закрыть");
        menu("Пополнить баланс"); // with payment by card
        host.waitFor(frmNews.class);
        assertEquals(cabinet + "payment_welcome", page());
        host.click("Закрыть");

        // Client state 3 opens the state screen with tariff and card buttons. Each button opens
        // its cabinet page, and closing the page returns to the state screen.
        host.servers().dispatch.command("state 3 Баланс исчерпан");
        host.waitFor(frmStateClient.class);
        host.click("Сменить тариф");
        host.waitFor(frmNews.class);
        assertEquals(cabinet + "newtp", page());
        host.click("Закрыть");
        host.waitFor(frmStateClient.class);
        host.click("Оплатить картой");
        host.waitFor(frmNews.class);
        assertEquals(cabinet + "payment_welcome", page());
    }

    @Test
    public void aPushOpensItsMessageAndANewTokenReachesTheServer() throws Exception {
        host.data("prefs.FCM_SENDER_ID=700100");
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        DispatchStandIn dispatch = host.servers().dispatch;
        // Right after login, the app sends its push token to the dispatcher. It must not be empty.
        String token = dispatch.await(FCMTokenRequest.class, 5000).values.getString("token", "");
        assertFalse(token.isEmpty());

        // A token-refresh event makes the app send the token again. It is the same token as
        // before.
        host.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertEquals(token, dispatch.await(FCMTokenRequest.class, 5000).values.getString("token", ""));

        // "from" matches FCM_SENDER_ID. With payloadtype "0", the message opens frmFcmMessage
        // showing its title and body.
        host.deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "700100")
                .putExtra("title", "Акция").putExtra("body", "Сегодня комиссия 5%").putExtra("payloadtype", "0"));
        host.waitFor(frmFcmMessage.class);
        assertEquals("Акция", host.text(R.id.tvTitle));
        assertEquals("Сегодня комиссия 5%", host.text(R.id.tvBody));
    }

    /** The page the top screen's web view loads. */
    private String page() {
        // The cast throws if the top screen has no webNews view.
        return shadowOf((WebView) host.current().findViewById(R.id.webNews)).getLastLoadedUrl();
    }

    /**
     * A null scheme adds no data scheme, as the launcher filter needs.
     */
    private static IntentFilter filter(String action, String category, String scheme) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        if (scheme != null) f.addDataScheme(scheme);
        return f;
    }

    @Test
    public void dispatcherMessagesShowForTheirTimeWithTheirSound() throws Exception {
        // The sound files only need to exist. The media provider below fakes playback, so their 44
        // bytes are never decoded.
        Path sounds = Files.createTempDirectory("updates");
        Files.createDirectories(sounds.resolve("sounds"));
        for (String name : new String[] {"accept", "err"}) Files.write(sounds.resolve("sounds/" + name + ".wav"), new byte[44]);
        host.updates(sounds, "1.0.0"); // the sound files come with the update files
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Records every data source the app asks MediaPlayer to play and returns default media
        // info, so that playback calls succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        // Sound paths are dir + "sounds/…", so the data dir already ends with a separator.
        String dir = ((TaxiApplication) host.current().getApplication()).getSettings().getDataDir();

        host.servers().dispatch.command("msg 1 Ошибка|Нет связи с таксометром"); // error: short, with the error sound
        frmMessage error = host.waitFor(frmMessage.class);
        assertEquals("Нет связи с таксометром", host.text(R.id.tvMessage));
        // An error message lasts 7 s, which is the progress bar's maximum. The wait of 9000 ms
        // allows 2 s of slack.
        assertEquals(7, ((SeekBar) error.findViewById(R.id.sbProgress)).getMax());
        assertTrue(played.contains(DataSource.toDataSource(dir + "sounds/err.wav")));
        assertTrue("closes after its 7 s", host.until(() -> !(host.current() instanceof frmMessage), 9000));

        host.servers().dispatch.command("msg 3 Важно|Проверка документов"); // long, closable after 3 s
        frmMessage important = host.waitFor(frmMessage.class);
        assertEquals("Важно", host.text(R.id.tvCaption));
        // Type 3 runs for 180 s. Its close button starts disabled and must become enabled within
        // 4000 ms.
        assertEquals(180, ((SeekBar) important.findViewById(R.id.sbProgress)).getMax());
        assertFalse(important.findViewById(R.id.btnExit).isEnabled());
        assertTrue(host.until(() -> important.findViewById(R.id.btnExit).isEnabled(), 4000));
        host.click(R.id.btnExit);
        // The accept sound must also have been played by the time the important message is closed.
        assertTrue(played.contains(DataSource.toDataSource(dir + "sounds/accept.wav")));

        host.servers().dispatch.command("msg 0 Новость|Открыта новая стоянка");
        frmMessage news = host.waitFor(frmMessage.class);
        assertEquals("Открыта новая стоянка", host.text(R.id.tvMessage));
        // A plain message of type 0 runs for 35 s and can be closed at once.
        assertEquals(35, ((SeekBar) news.findViewById(R.id.sbProgress)).getMax());
        host.click(R.id.btnExit);
        host.waitFor(frmStoyanList.class);
    }

    @Test
    public void templateHistoryAndAlarmMessages() throws Exception {
        host.logIn("101", null);
        DispatchStandIn dispatch = host.servers().dispatch;

        menu("Сообщение диспетчеру");
        host.waitFor(frmMessageList.class);
        host.click("Опаздываю на 5 минут"); // the server's templates
        host.waitFor(frmConfirmation.class);
        host.click("ОТПРАВИТЬ");
        DispatchStandIn.Received sent = dispatch.await(MessageToServer.class, 5000);
        assertEquals("Опаздываю на 5 минут", sent.values.getString("m", ""));
        // "d" must be sent as true. The false default makes a missing value fail.
        assertTrue(sent.values.getBoolean("d", false));

        menu("История");
        host.waitFor(frmHistory.class);
        host.click("Сообщения");
        host.waitFor(frmButtonList.class);
        host.click("02.02.2024 08:30 - Ул. Садовая закрыта до 18:00."); // the stand-in's message history
        host.waitFor(frmMessage.class);
        // The opened message's caption differs from its list entry: it keeps the date but shows
        // the title.
        assertEquals("02.02.2024 08:30 - Перекрытие", host.text(R.id.tvCaption));
        host.click(R.id.btnExit);

        menu("Тревога");
        host.waitFor(frmConfirmation.class);
        host.click("ТРЕВОГА");
        assertEquals("ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", dispatch.await(MessageToServer.class, 5000).values.getString("m", ""));
    }

    @Test
    public void orderHistoryOpensAFinishedOrderWithItsTimer() {
        // The history order waits 5 minutes and finished 2 minutes ago, so its timer starts near
        // 3:00 remaining. Depending on timing it reads 03:00 or 02:xx.
        host.data("order.702.kind=history", "order.702.from=пр. Мира, 3", "order.702.to=Аэропорт", "order.702.waiting=5",
                "order.702.statusComplete=Выполнен", "order.702.finishOrderTime=-2");
        host.logIn("101", null);
        menu("История");
        host.waitFor(frmHistory.class);
        host.click("Заказы");
        host.waitFor(frmFreeOrderList.class);
        host.click("-> Аэропорт"); // one of the stand-in's finished orders
        host.waitFor(frmOrderHistory.class);
        assertTrue(host.text(R.id.tvFrom).endsWith("пр. Мира, 3"));
        assertTrue(host.until(() -> host.text(R.id.tvTimer).matches("Таймер: 0[23]:[0-5][0-9] сек\\."), 2000)); // 5 min waiting from 2 min ago
    }

    @Test
    public void clientStatesOpenTheirScreenAndTheirButtonsDoTheirJobs() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        DispatchStandIn dispatch = host.servers().dispatch;

        dispatch.command("state 1 Смена закрыта");
        state("Смена закрыта", "Открыть смену");
        // "Открыть смену" logs in again with needOpenSmena set to true.
        assertTrue(host.until(() -> dispatch.received().stream()
                .anyMatch(r -> r.packet instanceof LoginRequest && r.values.getBoolean("needOpenSmena", false)), 5000));
        host.waitFor(frmStoyanList.class);

        dispatch.command("state 2 Пройдите фотоосмотр");
        state("Пройдите фотоосмотр", "Отложить на сутки"); // the delay note
        assertNotNull(dispatch.await(DelayPhotoInspectionRequest.class, 5000));
        host.waitFor(frmStoyanList.class);

        dispatch.command("state 5 Недостаточно средств");
        state("Недостаточно средств", "Обещанный платёж");
        host.waitFor(frmConfirmation.class);
        // The credit offer is shown on a confirmation screen. "Взять" sends the credit request.
        assertEquals("Обещанный платёж 500 руб. на 3 дня", host.text(R.id.tvConfirm));
        host.click("Взять");
        assertNotNull(dispatch.await(CreditRequest.class, 5000));
        host.waitFor(frmStoyanList.class);

        // States 11 and 15 behave the same way. Closing either one sends the do_Exit client event.
        for (String closed : new String[] {"11", "15"}) {
            dispatch.command("state " + closed + " Заказ отменён");
            state("Заказ отменён", "Закрыть");
            assertEquals("do_Exit", dispatch.await(PacketClientEventRequest.class, 5000).values.getString("event", ""));
            host.waitFor(frmStoyanList.class);
        }

        // State 151 closes back to the stand list, and no packet is checked.
        dispatch.command("state 151 Вы сняты со стоянки");
        state("Вы сняты со стоянки", "Закрыть");
        host.waitFor(frmStoyanList.class);

        dispatch.command("state 17 Подтвердите номер");
        state("Подтвердите номер", "Подтвердить номер телефона");
        host.waitFor(frmNews.class);
        // Phone confirmation opens the cabinet's register_phone page with returnurl=statistic.
        assertEquals(host.servers().web.getUrl() + "/autocabinet/register_phone?returnurl=statistic", page());
        host.click("Закрыть");
        host.waitFor(frmStateClient.class);
        // "Выход" on a state screen ends the session, just as the menu's exit does.
        host.click("Выход");
        assertTrue(host.until(() -> host.service(Session.class) == null, 5000));
    }

    @Test
    public void anInstalledIncompatibleAppIsShownWithItsSettings() {
        // The list has "package|label" entries separated by ";". Only the first package is
        // installed, so only its label appears in the error.
        host.data("prefs.INCOMPATIBLEPRGS=com.example.fakegps|Fake GPS;com.example.other|Other");
        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.example.fakegps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fake);
        host.logIn("101", null);
        host.waitFor(frmStateClient.class);
        assertEquals("Ошибка при запуске программы. Обнаружено несовместимое приложение 'Fake GPS'.", host.text(R.id.tvStateClient));
        host.click("Настройка");
        // "Настройка" opens the system app-details page for that package, using a package: URI.
        Intent settings = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.fakegps", settings.getDataString());
    }

    /** The state screen shows the text and the action; taps the action. */
    private void state(String text, String action) {
        host.waitFor(frmStateClient.class);
        // Waits until the action label is among the screen texts before reading the state text and
        // tapping, because the button may appear after the screen opens.
        assertTrue(host.until(() -> host.texts().contains(action), AppHost.TIMEOUT));
        assertEquals(text, host.text(R.id.tvStateClient));
        host.click(action);
    }

    /**
     * Texts of the last opened main menu. This is null until menu has been called once.
     */
    private List<String> menuTexts;

    /** Opens the main menu from the stand list and taps the item. */
    private void menu(String item) {
        // The menu opens only from the stand list, so this waits for that screen first.
        host.waitFor(frmStoyanList.class);
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        menuTexts = host.texts();
        host.click(item);
    }
}
