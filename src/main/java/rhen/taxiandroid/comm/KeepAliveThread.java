package rhen.taxiandroid.comm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Поток, поддерживающий соединение с сервером
 */
public class KeepAliveThread extends Thread implements Runnable {

    private Session session;
    private Logger log;
    private volatile boolean stopped = false;

    /**
     * The thread starts from the constructor, so the session must be usable before this returns.
     */
    public KeepAliveThread(Session session) {
        this.log = LoggerFactory.getLogger(getClass());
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
        // stopped is a stop flag: shutdown sets it true and the loop ends within about one second.
        while (!stopped && session.getState() == 3) {
            if (session.idleTimeSinceSend() > pingInterval) {
                log.debug("Echo request");
                session.sendStatusPing();
                // Resets the send idle timer so the ping is not repeated every second.
                session.markSent();
            }
            if (session.idleTimeSinceReceive() > updateInterval) {
                log.debug("Receive Timeout. Reconnecting");
                session.reconnect();
            }
            try {
                Thread.sleep(1000);// отпускаем процессор
            } catch (InterruptedException e) {
            }
        }

    }


    public void shutdown() {
        stopped = true;
    }

}
