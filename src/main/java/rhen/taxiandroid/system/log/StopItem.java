/*
 * Carries nothing; only its type matters to the output thread.
 */
package rhen.taxiandroid.system.log;

/**
 * Wakes LogAppender's output thread after the appender is closed, so that it ends.
 */
public final class StopItem extends QueueItem {
    public StopItem() {
        super(null);
    }
}
