/*
 * Queue wrapper for one Message; the output thread stores it, unlike a StopItem.
 */
package rhen.taxiandroid.system.log;

/**
 * A log line on its way from LogAppender to its output thread.
 */
public final class MessageItem extends QueueItem {
    private final Message message;

    public MessageItem(Message message) {
        super(null);
        this.message = message;
    }

    public final Message getMessage() {
        return this.message;
    }
}
