package rhen.taxiandroid.packet;

import java.math.BigDecimal;

/**
 * Tariff whose money fields are BigDecimal. After construction every fare and charge field is
 * non-null, because a null argument becomes zero. Title and code are stored as given.
 */
public class Tariff2 {

    public int id;

    public String title;

    public BigDecimal fareStart = BigDecimal.ZERO;

    public BigDecimal fareKm = BigDecimal.ZERO;

    public BigDecimal fareMin = BigDecimal.ZERO;

    public BigDecimal fareWait = BigDecimal.ZERO;

    public BigDecimal fareNight = BigDecimal.ZERO;

    public BigDecimal fareExtra = BigDecimal.ZERO;

    public int zone;

    public int group;

    public String code;

    public BigDecimal coefficient = BigDecimal.ZERO; 

    public BigDecimal extraCharge = BigDecimal.ZERO; 

    public BigDecimal maxCharge = BigDecimal.ZERO; 

    public Tariff2(int id, String title, BigDecimal fareStart, BigDecimal fareKm, BigDecimal fareMin, BigDecimal fareWait, BigDecimal fareNight,
            BigDecimal fareExtra, int zone, int group, String code, BigDecimal coefficient, BigDecimal extraCharge, BigDecimal maxCharge) {
        super();
        this.id = id;
        this.title = title;
        // Nulls become zero so that serialize and save can call toPlainString and store values
        // without null checks.
        this.fareStart = fareStart == null ? BigDecimal.ZERO : fareStart;
        this.fareKm = fareKm == null ? BigDecimal.ZERO : fareKm;
        this.fareMin = fareMin == null ? BigDecimal.ZERO : fareMin;
        this.fareWait = fareWait == null ? BigDecimal.ZERO : fareWait;
        this.fareNight = fareNight == null ? BigDecimal.ZERO : fareNight;
        this.fareExtra = fareExtra == null ? BigDecimal.ZERO : fareExtra;
        this.zone = zone;
        this.group = group;
        this.code = code;
        this.coefficient = coefficient == null ? BigDecimal.ZERO : coefficient;
        this.extraCharge = extraCharge == null ? BigDecimal.ZERO : extraCharge;
        this.maxCharge = maxCharge == null ? BigDecimal.ZERO : maxCharge;
    }

    /**
     * Reads the 13 "^"-separated fields in the order serialize writes them: id, hex title, six
     * fares, zone, group, hex code, extraCharge and maxCharge. Parsing stops at the first missing
     * or malformed field. Fields read before that point keep their values, and the rest stay at
     * their defaults. The id stays -1 if it could not be read. A Tariff2 is always returned and
     * this method never throws.
     */
    public static Tariff2 parse(String triffus) {
        int id2 = -1;
        int zone = 0;
        int group = 0;
        String code = "";
        String title = "";
        BigDecimal extraCharge = BigDecimal.ZERO;
        BigDecimal maxCharge = BigDecimal.ZERO;

        BigDecimal fareStart = BigDecimal.ZERO;

        BigDecimal fareKm = BigDecimal.ZERO;

        BigDecimal fareMin = BigDecimal.ZERO;

        BigDecimal fareWait = BigDecimal.ZERO;

        BigDecimal fareNight = BigDecimal.ZERO;

        BigDecimal fareExtra = BigDecimal.ZERO;
        try {
            String[] strl = CommonPrefs.splitString(triffus, "^");
            id2 = Integer.parseInt(strl[0]);
            // Title and code are decoded with Tariff.fromHex to mirror Tariff.toHex in serialize,
            // so the two must change together.
            title = Tariff.fromHex(strl[1]);
            fareStart = new BigDecimal(strl[2]);
            fareKm = new BigDecimal(strl[3]);
            fareMin = new BigDecimal(strl[4]);
            fareWait = new BigDecimal(strl[5]);
            fareNight = new BigDecimal(strl[6]);
            fareExtra = new BigDecimal(strl[7]);
            zone = Integer.parseInt(strl[8]);
            group = Integer.parseInt(strl[9]);
            code = Tariff.fromHex(strl[10]);
            extraCharge = new BigDecimal(strl[11]);
            maxCharge = new BigDecimal(strl[12]);
        } catch (Exception e2) {

        }

        // the coefficient is not part of the serialized form and is always restored as one
        return new Tariff2(id2, title, fareStart, fareKm, fareMin, fareWait, fareNight, fareExtra, zone, group, code, BigDecimal.ONE, extraCharge, maxCharge);
    }

    /**
     * The field order must match parse, and there is no trailing separator. A null tariff gives
     * "", which parse turns into a tariff with id -1 and zero fares.
     */
    public static String serialize(Tariff2 tariff) {
        StringBuffer sb = new StringBuffer();
        if (tariff != null) {
            sb.append(tariff.id + "^");
            sb.append(Tariff.toHex(tariff.title) + "^");
            sb.append(tariff.fareStart.toPlainString() + "^");
            sb.append(tariff.fareKm.toPlainString() + "^");
            sb.append(tariff.fareMin.toPlainString() + "^");
            sb.append(tariff.fareWait.toPlainString() + "^");
            sb.append(tariff.fareNight.toPlainString() + "^");
            sb.append(tariff.fareExtra.toPlainString() + "^");
            sb.append(Integer.toString(tariff.zone) + "^");
            sb.append(Integer.toString(tariff.group) + "^");
            sb.append(Tariff.toHex(tariff.code) + "^");
            sb.append(tariff.extraCharge.toPlainString() + "^");
            sb.append(tariff.maxCharge.toPlainString());
        }
        return sb.toString();
    }

    /**
     * Keys are "TF<n>_" plus the prefix. The numbers have gaps, and save must use the same ones.
     * Missing keys give zero or "". The coefficient comes back as one. Null is returned only if
     * reading throws.
     */
    public static Tariff2 load(PreferenceStore sets, String prefix) {
        Tariff2 result = null;
        try {

            int idt = sets.getInt("TF1_" + prefix, 0);
            String title = sets.getString("TF2_" + prefix, "");
            BigDecimal fareStart = sets.getBigDecimal("TF3_" + prefix, BigDecimal.ZERO);
            BigDecimal fareKm = sets.getBigDecimal("TF4_" + prefix, BigDecimal.ZERO);
            BigDecimal fareMin = sets.getBigDecimal("TF5_" + prefix, BigDecimal.ZERO);
            BigDecimal fareWait = sets.getBigDecimal("TF6_" + prefix, BigDecimal.ZERO);
            BigDecimal fareNight = sets.getBigDecimal("TF8_" + prefix, BigDecimal.ZERO);
            BigDecimal fareExtra = sets.getBigDecimal("TF11_" + prefix, BigDecimal.ZERO);
            int zone = sets.getInt("TF12_" + prefix, 0);
            int group2 = sets.getInt("TF14_" + prefix, 0);
            String code = sets.getString("TF15_" + prefix, "");
            BigDecimal extraCharge = sets.getBigDecimal("TF17_" + prefix, BigDecimal.ZERO);
            BigDecimal maxCharge = sets.getBigDecimal("TF18_" + prefix, BigDecimal.ZERO);
            result = new Tariff2(idt, title, fareStart, fareKm, fareMin, fareWait, fareNight, fareExtra, zone, group2, code, BigDecimal.ONE, extraCharge, maxCharge);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A null tariff writes nothing, so values from an earlier save under this prefix stay in the
     * store.
     */
    public static void save(PreferenceStore sets, String prefix, Tariff2 tariff) {

        if (tariff != null) {

            sets.putInt("TF1_" + prefix, tariff.id);

            sets.putString("TF2_" + prefix, tariff.title);

            sets.putBigDecimal("TF3_" + prefix, tariff.fareStart);

            sets.putBigDecimal("TF4_" + prefix, tariff.fareKm);

            sets.putBigDecimal("TF5_" + prefix, tariff.fareMin);

            sets.putBigDecimal("TF6_" + prefix, tariff.fareWait);

            sets.putBigDecimal("TF8_" + prefix, tariff.fareNight);

            sets.putBigDecimal("TF11_" + prefix, tariff.fareExtra);

            sets.putInt("TF12_" + prefix, tariff.zone);

            sets.putInt("TF14_" + prefix, tariff.group);

            sets.putString("TF15_" + prefix, tariff.code);

            sets.putBigDecimal("TF17_" + prefix, tariff.extraCharge);

            sets.putBigDecimal("TF18_" + prefix, tariff.maxCharge);
        }

    }

}
