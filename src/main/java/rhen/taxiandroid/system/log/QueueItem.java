package rhen.taxiandroid.system.log;

import kotlin.Metadata;

@Metadata(d1 = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\b6\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002\u0082\u0001\u0002\u0003\u0004\u00a8\u0006\u0005", d2 = {"Lrhen/taxiandroid/system/log/QueueItem;", "", "()V", "Lrhen/taxiandroid/system/log/MessageItem;", "Lrhen/taxiandroid/system/log/StopItem;", "taxidriver-android_compatRelease"})
public abstract class QueueItem {
    private QueueItem() {
    }

    public QueueItem(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }
}
