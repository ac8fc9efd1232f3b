/*
 * Decouples log4j callers from storage and upload: append only formats the event and puts it on an
 * unbounded queue. The daemon Output thread started in the constructor drains that queue into the
 * database and periodically posts a batch. close sets the closed flag and queues a StopItem to
 * wake the thread, which stores whatever is still queued and closes the database when it leaves
 * its loop.
 */
package rhen.taxiandroid.system.log;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rhen.taxiandroid.ngui.TaxiApplication;

/**
 * The remote log: each event, as its layout formats it, is queued to the output thread, which keeps
 * it in LogDbOpenHelper (which keeps the newest 20000 rows) and, while an upload URL is set, posts what is
 * stored there every SEND_PERIOD ms and deletes what the server took.
 */
public final class LogAppender extends AppenderSkeleton {
    private static final String TAG = "LogAppender";
    /**
     * Both the longest wait for the next queued line and the least time between uploads, in ms.
     */
    private static final long SEND_PERIOD = 5000;
    private static final int BATCH_SIZE = 500;
    private static final int TIMEOUT = 30000;

    /**
     * Null disables uploads while lines are still stored; volatile so the output thread sees a URL
     * set from another thread.
     */
    private volatile String sendApiUrl;
    private final Output output = new Output();

    public LogAppender() {
        // The thread starts as the appender is built, and as a daemon it does not keep the process
        // alive.
        output.start();
    }

    public final void setSendApiUrl(String sendApiUrl) {
        this.sendApiUrl = sendApiUrl;
    }

    public final Output getOutput() {
        return this.output;
    }

    @Override
    protected void append(LoggingEvent event) {
        StringBuilder text = new StringBuilder(this.layout.format(event));
        String[] throwable = event.getThrowableStrRep();
        // The stack trace is added only when the layout leaves it out, so it is never written
        // twice.
        if (this.layout.ignoresThrowable() && throwable != null) {
            for (String line : throwable) {
                text.append(line).append(Layout.LINE_SEP);
            }
        }
        // The event's own timestamp is stored with the line, not the time it was queued, and is
        // what send later passes to db.delete.
        output.queue.add(new MessageItem(new Message(text.toString(), event.getTimeStamp())));
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        this.closed = true;
        // Wakes a thread blocked in poll at once instead of after up to SEND_PERIOD.
        output.queue.add(new StopItem());
    }

    /**
     * The thread that stores the queued lines and uploads them.
     */
    public final class Output extends Thread {
        private final LinkedBlockingQueue<QueueItem> queue = new LinkedBlockingQueue<>();
        private final LogDbOpenHelper db = new LogDbOpenHelper(TaxiApplication.getInstance());

        Output() {
            super(TAG);
            setDaemon(true);
        }

        /**
         * Stores every queued line now, on the calling thread.
         */
        public final void flush() {
            QueueItem item;
            while ((item = queue.poll()) != null) {
                // Items are taken from the shared queue one at a time, so a line stored here is
                // not stored again by the output thread.
                store(item);
            }
        }

        private void store(QueueItem item) {
            // StopItem and the null from a timed-out poll store nothing.
            if (item instanceof MessageItem) {
                Message message = ((MessageItem) item).getMessage();
                db.add(message.getMessage(), message.getTime());
            }
        }

        @Override
        public void run() {
            long lastSend = 0;
            try {
                while (!closed) {
                    // Returns null after SEND_PERIOD with nothing queued, so uploads still run
                    // when no new lines come.
                    QueueItem item = queue.poll(SEND_PERIOD, TimeUnit.MILLISECONDS);
                    // Lines queued after the stop are stored by the flush after the loop.
                    if (item instanceof StopItem) break;
                    store(item);
                    flush();
                    // lastSend starts at 0, so the first pass uploads at once; later uploads are
                    // at least SEND_PERIOD apart, and a pass 3000 ms after the last send only
                    // stores.
                    if (System.currentTimeMillis() - lastSend >= SEND_PERIOD) {
                        lastSend = System.currentTimeMillis();
                        db.deleteOutDate();
                        send();
                    }
                }
            } catch (InterruptedException e) {
                // ends the thread
            }
            // Reached after a stop, close or interrupt, so lines still queued are stored before
            // the database closes.
            flush();
            db.close();
        }

        private void send() {
            String url = sendApiUrl;
            // Without a URL nothing is posted, and stored rows wait for a later period.
            if (url == null) return;
            List<Message> messages = db.select(BATCH_SIZE);
            if (messages.isEmpty()) return;
            StringBuilder body = new StringBuilder();
            for (Message message : messages) {
                body.append(message.getMessage());
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                // Only HTTP 200 removes rows, by passing the last row's time to db.delete; any
                // other code or an exception keeps the batch for the next period.
                if (code == HttpURLConnection.HTTP_OK) {
                    db.delete(messages.get(messages.size() - 1).getTime());
                } else {
                    Log.w(TAG, "upload: HTTP " + code);
                }
            } catch (Exception e) {
                Log.e(TAG, "upload", e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
