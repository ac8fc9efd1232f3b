/*
 * Ordered list of TimeInterval entries that tells whether any entry covers a date, and converts
 * the list to and from text and to and from a PreferenceStore. The text form writes each entry as
 * id|from|to, using CommonPrefs date formatting, and joins entries with "*". The store form keeps
 * the count under "TL1_" plus prefix and numbered keys from 1 for each entry.
 */
package rhen.taxiandroid.packet;

import java.util.Date;
import java.util.Vector;

public class TimeIntervalList {

    Vector<TimeInterval> intervals = new Vector<TimeInterval>();

    public void add(int id, Date from, Date to) {
        try {
            intervals.addElement(new TimeInterval(id, from, to));
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public Vector<TimeInterval> getIntervals() {
        return intervals;
    }

    /**
     * Checks every interval without stopping at the first match, so the result is true when at
     * least one interval covers the date; an empty list gives false.
     */
    public boolean contains(Date date) {
        boolean result;

        if (intervals != null) {
            result = false;

            for (int i = 0; i < intervals.size(); i++) {
                if (intervals.elementAt(i).contains(date)) {
                    result = true;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A null list or a list with no intervals gives the empty string, which parse turns back into
     * an empty list.
     */
    public static String serialize(TimeIntervalList ti) {
        StringBuilder result = new StringBuilder();
        if (ti != null) {
            for (int i = 0; i < ti.getIntervals().size(); i++) {
                TimeInterval inter = ti.getIntervals().elementAt(i);
                String tmp = inter.getId() + "|" + CommonPrefs.formatDateTime(inter.getFrom()) + "|" + CommonPrefs.formatDateTime(inter.getTo());
                if (result.length() == 0) {
                    result.append(tmp);
                } else {
                    result.append("*" + tmp);
                }
            }
        }
        return result.toString();
    }

    /**
     * A string of length 0 or 1 gives an empty list. The first malformed entry stops parsing:
     * entries added before it stay in the list, and the exception is swallowed. A null string also
     * ends here with an empty list, because its exception is caught too.
     */
    public static TimeIntervalList parse(String sti) {
        TimeIntervalList result = new TimeIntervalList();
        try {
            String[] intervals = CommonPrefs.splitString(sti, "*");
            if (sti.length() > 1) {
                for (int i = 0; i < intervals.length; i++) {
                    String[] tmp = CommonPrefs.splitString(intervals[i], "|");
                    result.add(Integer.parseInt(tmp[0]), CommonPrefs.parseDateTime(tmp[1]), CommonPrefs.parseDateTime(tmp[2]));
                }
            }
        } catch (Exception x) {

        }

        return result;
    }

    /**
     * Rebuilds entries 1 through the stored count; a missing date comes back as null. Any
     * exception prints its trace and makes the whole result null, which discards entries already
     * read.
     */
    public static TimeIntervalList load(PreferenceStore sets, String prefix) {
        TimeIntervalList result = null;
        try {
            int total = sets.getInt("TL1_" + prefix, 0);
            result = new TimeIntervalList();

            for (int i = 1; i <= total; i++) {
                result.add(sets.getInt("TL2_" + prefix + "_" + i, 0), sets.getDate("TL3_" + prefix + "_" + i, null),
                        sets.getDate("TL4_" + prefix + "_" + i, null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Writes the count and then the entries numbered from 1, matching load. Keys left by an
     * earlier, longer save are not removed, but load ignores them because it stops at the stored
     * count.
     */
    public static void save(PreferenceStore sets, String prefix, TimeIntervalList tl) {
        if (tl != null && tl.intervals != null) {

            sets.putInt("TL1_" + prefix, tl.intervals.size());

            for (int i = 1; i <= tl.intervals.size(); i++) {
                sets.putInt("TL2_" + prefix + "_" + i, tl.intervals.elementAt(i - 1).getId());
                sets.putDate("TL3_" + prefix + "_" + i, tl.intervals.elementAt(i - 1).getFrom());
                sets.putDate("TL4_" + prefix + "_" + i, tl.intervals.elementAt(i - 1).getTo());
            }
        }

    }
}
