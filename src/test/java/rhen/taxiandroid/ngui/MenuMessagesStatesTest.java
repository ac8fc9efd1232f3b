package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.MessageToServer;
import standin.DispatchStandIn;

/** Issue 18: the main menu, messages, history, client-state screens, news and push. */
@RunWith(RobolectricTestRunner.class)
public class MenuMessagesStatesTest {

    @Rule public AppHost host = new AppHost();

    @Test
    public void dispatcherMessagesShowForTheirTimeWithTheirSound() throws Exception {
        Path sounds = Files.createTempDirectory("updates");
        Files.createDirectories(sounds.resolve("sounds"));
        for (String name : new String[] {"accept", "err"}) Files.write(sounds.resolve("sounds/" + name + ".wav"), new byte[44]);
        host.updates(sounds, "1.0.0"); // the sound files come with the update files
        List<DataSource> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        String dir = ((TaxiApplication) host.current().getApplication()).getSettings().getDataDir();

        host.servers().dispatch.command("msg 1 Ошибка|Нет связи с таксометром"); // error: short, with the error sound
        frmMessage error = host.waitFor(frmMessage.class);
        assertEquals("Нет связи с таксометром", host.text(R.id.tvMessage));
        assertEquals(7, ((SeekBar) error.findViewById(R.id.sbProgress)).getMax());
        assertTrue(played.contains(DataSource.toDataSource(dir + "sounds/err.wav")));
        assertTrue("closes after its 7 s", host.until(() -> !(host.current() instanceof frmMessage), 9000));

        host.servers().dispatch.command("msg 3 Важно|Проверка документов"); // long, closable after 3 s
        frmMessage important = host.waitFor(frmMessage.class);
        assertEquals("Важно", host.text(R.id.tvCaption));
        assertEquals(180, ((SeekBar) important.findViewById(R.id.sbProgress)).getMax());
        assertFalse(important.findViewById(R.id.btnExit).isEnabled());
        assertTrue(host.until(() -> important.findViewById(R.id.btnExit).isEnabled(), 4000));
        host.click(R.id.btnExit);
        assertTrue(played.contains(DataSource.toDataSource(dir + "sounds/accept.wav")));

        host.servers().dispatch.command("msg 0 Новость|Открыта новая стоянка");
        frmMessage news = host.waitFor(frmMessage.class);
        assertEquals("Открыта новая стоянка", host.text(R.id.tvMessage));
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
        assertTrue(sent.values.getBoolean("d", false));

        menu("История");
        host.waitFor(frmHistory.class);
        host.click("Сообщения");
        host.waitFor(frmButtonList.class);
        host.click("02.02.2024 08:30 - Ул. Садовая закрыта до 18:00."); // the stand-in's message history
        host.waitFor(frmMessage.class);
        assertEquals("02.02.2024 08:30 - Перекрытие", host.text(R.id.tvCaption));
        host.click(R.id.btnExit);

        menu("Тревога");
        host.waitFor(frmConfirmation.class);
        host.click("ТРЕВОГА");
        assertEquals("ТРЕВОГА! ПРОШУ ПОМОЩИ!!!", dispatch.await(MessageToServer.class, 5000).values.getString("m", ""));
    }

    @Test
    public void orderHistoryOpensAFinishedOrderWithItsTimer() {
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

    /** Opens the main menu from the stand list and taps the item. */
    private void menu(String item) {
        host.waitFor(frmStoyanList.class);
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click(item);
    }
}
