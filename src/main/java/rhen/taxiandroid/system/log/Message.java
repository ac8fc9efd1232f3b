/*
 * Immutable pair of a log line and its time, used both for queued lines and for rows read back for
 * upload.
 */
package rhen.taxiandroid.system.log;

/**
 * One stored log line: the text as the appender's layout formatted it, and the event time in ms.
 */
public final class Message {
    private final String message;
    private final long time;

    public Message(String message, long time) {
        this.message = message;
        this.time = time;
    }

    public final String getMessage() {
        return this.message;
    }

    public final long getTime() {
        return this.time;
    }
}
