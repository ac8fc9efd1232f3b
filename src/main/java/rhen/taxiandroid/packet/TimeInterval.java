/*
 * Numbered span between two dates; contains is inclusive at both ends, so a date equal to from or
 * to counts as inside.
 */
package rhen.taxiandroid.packet;

import java.util.Date;

public class TimeInterval {
    int id;

    Date from;

    Date to;

    public TimeInterval(int id, Date from, Date to) {
        super();
        this.id = id;
        this.from = from;
        this.to = to;
    }

    public int getId() {
        return id;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public boolean contains(Date date) {
        return date.getTime() >= from.getTime() && date.getTime() <= to.getTime();
    }

}
