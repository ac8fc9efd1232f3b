package rhen.taxiandroid.comm;

import org.a.b_2;
import org.a.c_2;

/**
 * Поток, поддерживающий соединение с сервером
 */
public class KeepAliveThread extends Thread implements Runnable {

    private Session session;
    private b_2 log;
    private boolean running = false;

    /**
     * The thread starts from the constructor, so the session must be usable before this returns.
     */
    public KeepAliveThread(Session session) {
        this.log = c_2.a(getClass());
        this.session = session;
        start();


    }

    /**
     * Цикл отправки эхо-запросов и контроля таймаута приема
     */
    public void run() {
        // Intervals are read once; later settings changes apply only to a new thread.
        long pingInterval = session.getSettings().getPingInterval();
        long updateInterval = session.getSettings().getUpdateInterval();
        // running is a stop flag: shutdown sets it true and the loop ends within about one second.
        while (!running && session.getState() == 3) {
            if (session.idleTimeSinceSend() > pingInterval) {
                log.a("Echo request");
                session.sendStatusPing();
                // Resets the send idle timer so the ping is not repeated every second.
                session.markSent();
            }
            if (session.idleTimeSinceReceive() > updateInterval) {
                log.a("Receive Timeout. Reconnecting");
                session.reconnect();
            }
            try {
                Thread.sleep(1000);// отпускаем процессор
            } catch (InterruptedException e) {
            }
        }

    }


    public void shutdown() {
        running = true;
    }

}
