/*
 * Holds one fare schedule and converts it in two ways: to and from a single "^"-separated text
 * line (serialize and parse), and to and from a PreferenceStore under keys built from a "TF<n>_"
 * tag plus a caller prefix (save and load). The text form hex-encodes the two strings through
 * Tariff.toHex and Tariff.fromHex and writes money as plain decimals. Neither form writes the
 * coefficient, so a tariff read back by either path always has a coefficient of one, whatever
 * value was saved.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;

/**
 * Tariff whose money fields are BigDecimal. After construction every fare and charge field is
 * non-null, because a null argument becomes zero. Title and displayText are stored as given.
 */
public class Tariff2 {

    /**
     * parse leaves this at -1 when the first field cannot be read, while load defaults it to 0
     * when the key is missing.
     */
    public int id;

    public String title;

    public BigDecimal distancePrice = BigDecimal.ZERO;

    public BigDecimal waitPrice = BigDecimal.ZERO;

    public BigDecimal boardingPrice = BigDecimal.ZERO;

    public BigDecimal minPrice = BigDecimal.ZERO;

    public BigDecimal fareNight = BigDecimal.ZERO;

    public BigDecimal freeDistance = BigDecimal.ZERO;

    public int minTimeSec;

    public int group;

    public String displayText;

    /**
     * The field default is zero, but parse and load always pass BigDecimal.ONE, because neither
     * serialize nor save writes this value.
     */
    public BigDecimal coefficient = BigDecimal.ZERO; 

    public BigDecimal extraCharge = BigDecimal.ZERO; 

    public BigDecimal movePrice = BigDecimal.ZERO; 

    /**
     * Because every money field ends up non-null here, serialize can call toPlainString on each
     * one without a check; title and displayText get no such guard.
     */
    public Tariff2(int id, String title, BigDecimal distancePrice, BigDecimal waitPrice, BigDecimal boardingPrice, BigDecimal minPrice, BigDecimal fareNight,
            BigDecimal freeDistance, int minTimeSec, int group, String displayText, BigDecimal coefficient, BigDecimal extraCharge, BigDecimal movePrice) {
        super();
        this.id = id;
        this.title = title;
        this.distancePrice = distancePrice == null ? BigDecimal.ZERO : distancePrice;
        this.waitPrice = waitPrice == null ? BigDecimal.ZERO : waitPrice;
        this.boardingPrice = boardingPrice == null ? BigDecimal.ZERO : boardingPrice;
        this.minPrice = minPrice == null ? BigDecimal.ZERO : minPrice;
        this.fareNight = fareNight == null ? BigDecimal.ZERO : fareNight;
        this.freeDistance = freeDistance == null ? BigDecimal.ZERO : freeDistance;
        this.minTimeSec = minTimeSec;
        this.group = group;
        this.displayText = displayText;
        this.coefficient = coefficient == null ? BigDecimal.ZERO : coefficient;
        this.extraCharge = extraCharge == null ? BigDecimal.ZERO : extraCharge;
        this.movePrice = movePrice == null ? BigDecimal.ZERO : movePrice;
    }

    /**
     * Reads the 13 "^"-separated fields in the order serialize writes them: id, hex title, six
     * fares, minTimeSec, group, hex displayText, extraCharge and movePrice. Parsing stops at the first missing
     * or malformed field. Fields read before that point keep their values, and the rest stay at
     * their defaults. The id stays -1 if it could not be read. A Tariff2 is always returned and
     * this method never throws.
     */
    public static Tariff2 parse(String str) {
        // Each local starts at the value the tariff keeps if parsing stops before its field. For
        // example, "7^" followed by a valid hex title and then "abc" yields id 7 and that title,
        // while every price stays zero, minTimeSec and group stay 0 and displayText stays "".
        int id = -1;
        int minTimeSec = 0;
        int group = 0;
        String displayText = "";
        String title = "";
        BigDecimal extraCharge = BigDecimal.ZERO;
        BigDecimal movePrice = BigDecimal.ZERO;

        BigDecimal distancePrice = BigDecimal.ZERO;

        BigDecimal waitPrice = BigDecimal.ZERO;

        BigDecimal boardingPrice = BigDecimal.ZERO;

        BigDecimal minPrice = BigDecimal.ZERO;

        BigDecimal fareNight = BigDecimal.ZERO;

        BigDecimal freeDistance = BigDecimal.ZERO;
        // A line with fewer than 13 fields ends through the out-of-range array index rather than a
        // length check; the catch below handles that the same way as a bad number.
        try {
            String[] strl = CommonPrefs.splitString(str, "^");
            id = Integer.parseInt(strl[0]);
            // Title and displayText are decoded with Tariff.fromHex to mirror Tariff.toHex in serialize,
            // so the two must change together.
            title = Tariff.fromHex(strl[1]);
            distancePrice = new BigDecimal(strl[2]);
            waitPrice = new BigDecimal(strl[3]);
            boardingPrice = new BigDecimal(strl[4]);
            minPrice = new BigDecimal(strl[5]);
            fareNight = new BigDecimal(strl[6]);
            freeDistance = new BigDecimal(strl[7]);
            minTimeSec = Integer.parseInt(strl[8]);
            group = Integer.parseInt(strl[9]);
            displayText = Tariff.fromHex(strl[10]);
            extraCharge = new BigDecimal(strl[11]);
            movePrice = new BigDecimal(strl[12]);
        } catch (Exception e) {

        }

        // the coefficient is not part of the serialized form and is always restored as one
        return new Tariff2(id, title, distancePrice, waitPrice, boardingPrice, minPrice, fareNight, freeDistance, minTimeSec, group, displayText, BigDecimal.ONE, extraCharge, movePrice);
    }

    /**
     * Writes the 13 fields in exactly the order parse reads them, joined by "^" with no trailing
     * separator. toPlainString keeps money out of exponent notation, so a value such as 1E+2 is
     * written as 100. A null tariff gives the empty string, which parse turns into a tariff with
     * id -1 and zero prices.
     */
    public static String serialize(Tariff2 tariff) {
        StringBuffer sb = new StringBuffer();
        if (tariff != null) {
            sb.append(tariff.id + "^");
            sb.append(Tariff.toHex(tariff.title) + "^");
            sb.append(tariff.distancePrice.toPlainString() + "^");
            sb.append(tariff.waitPrice.toPlainString() + "^");
            sb.append(tariff.boardingPrice.toPlainString() + "^");
            sb.append(tariff.minPrice.toPlainString() + "^");
            sb.append(tariff.fareNight.toPlainString() + "^");
            sb.append(tariff.freeDistance.toPlainString() + "^");
            sb.append(Integer.toString(tariff.minTimeSec) + "^");
            sb.append(Integer.toString(tariff.group) + "^");
            sb.append(Tariff.toHex(tariff.displayText) + "^");
            sb.append(tariff.extraCharge.toPlainString() + "^");
            sb.append(tariff.movePrice.toPlainString());
        }
        return sb.toString();
    }

    /**
     * Reads each field from "TF<n>_" plus prefix. The tag numbers skip 7, 9, 10, 13 and 16, so
     * they must be kept in step with save rather than renumbered. Missing keys give 0, "" or zero,
     * and the coefficient comes back as one. Any exception from the store leaves result null, so
     * callers get null rather than a half-filled tariff.
     */
    public static Tariff2 load(PreferenceStore sets, String prefix) {
        Tariff2 result = null;
        try {

            int id = sets.getInt("TF1_" + prefix, 0);
            String title = sets.getString("TF2_" + prefix, "");
            BigDecimal distancePrice = sets.getBigDecimal("TF3_" + prefix, BigDecimal.ZERO);
            BigDecimal waitPrice = sets.getBigDecimal("TF4_" + prefix, BigDecimal.ZERO);
            BigDecimal boardingPrice = sets.getBigDecimal("TF5_" + prefix, BigDecimal.ZERO);
            BigDecimal minPrice = sets.getBigDecimal("TF6_" + prefix, BigDecimal.ZERO);
            BigDecimal fareNight = sets.getBigDecimal("TF8_" + prefix, BigDecimal.ZERO);
            BigDecimal freeDistance = sets.getBigDecimal("TF11_" + prefix, BigDecimal.ZERO);
            int minTimeSec = sets.getInt("TF12_" + prefix, 0);
            int group = sets.getInt("TF14_" + prefix, 0);
            String displayText = sets.getString("TF15_" + prefix, "");
            BigDecimal extraCharge = sets.getBigDecimal("TF17_" + prefix, BigDecimal.ZERO);
            BigDecimal movePrice = sets.getBigDecimal("TF18_" + prefix, BigDecimal.ZERO);
            result = new Tariff2(id, title, distancePrice, waitPrice, boardingPrice, minPrice, fareNight, freeDistance, minTimeSec, group, displayText, BigDecimal.ONE, extraCharge, movePrice);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes the same keys that load reads. A null tariff writes nothing, so any values already
     * stored under this prefix stay in place, and load would return them.
     */
    public static void save(PreferenceStore sets, String prefix, Tariff2 tariff) {

        if (tariff != null) {

            sets.putInt("TF1_" + prefix, tariff.id);

            sets.putString("TF2_" + prefix, tariff.title);

            sets.putBigDecimal("TF3_" + prefix, tariff.distancePrice);

            sets.putBigDecimal("TF4_" + prefix, tariff.waitPrice);

            sets.putBigDecimal("TF5_" + prefix, tariff.boardingPrice);

            sets.putBigDecimal("TF6_" + prefix, tariff.minPrice);

            sets.putBigDecimal("TF8_" + prefix, tariff.fareNight);

            sets.putBigDecimal("TF11_" + prefix, tariff.freeDistance);

            sets.putInt("TF12_" + prefix, tariff.minTimeSec);

            sets.putInt("TF14_" + prefix, tariff.group);

            sets.putString("TF15_" + prefix, tariff.displayText);

            sets.putBigDecimal("TF17_" + prefix, tariff.extraCharge);

            sets.putBigDecimal("TF18_" + prefix, tariff.movePrice);
        }

    }

}
