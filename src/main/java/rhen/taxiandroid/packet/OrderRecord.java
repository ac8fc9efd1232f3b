/*
 * Holds one order's data: addresses, customer, timings, tariff, pricing and payment. load and save
 * mirror each other field by field, writing each value into a PreferenceStore under a key name
 * followed by the order's list position. Nested parts are handed on: intermediate addresses go
 * through AddressItem as one string, the tariff goes through Tariff under a derived prefix, and
 * the cost goes through OrderCost. The setters for fio, from, to, comment and phone turn null into
 * an empty string. The amount setters turn null into zero.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderRecord {
    int id;
    String from;
    String to;
    String fio;
    String comment;
    Date endTime;
    int tariffId;
    int distance;
    String nameLogo;
    BigDecimal summaTarifGrid = BigDecimal.ZERO;
    Date finishOrderTime;
    String statusComplete;
    double latitude;
    double longitude;
    boolean takenReserve;
    boolean predvar;
    Date predvarEndTime;
    String fineInfo;
    /**
     * A new record starts at -1, but load sets 0 when the key is missing.
     */
    int waiting = -1; // ожидание
    int color;
    /**
     * load uses "1,3,5,7,9" when the key is missing.
     */
    String waitingList; // waitingList="1,3,5,7,9"
    int rating;
    int ratingCount;
    Tariff tariff;
    boolean zagorodFrom;
    boolean zagorodTo;
    BigDecimal maxCredit = BigDecimal.ZERO;
    BigDecimal maxCreditPercent = BigDecimal.ZERO;
    boolean bonusTrip;
    int paymentType;
    String phoneCat;
    String phone;
    /**
     * Identity codec, so addresses go into and come out of the adrtolist string unchanged.
     */
    private IdentityAddressCodec codec = new IdentityAddressCodec();
    List<AddressItem> addressList = new ArrayList<AddressItem>();
    /**
     * Has no setter; only load changes it, and it falls back to zero.
     */
    BigDecimal arrivingTimeMinutes = BigDecimal.ZERO;
    /**
     * load sets -1 when no district index was stored.
     */
    int districtIdx;
    /**
     * Created up front so that load can fill it in place; with no setter, getOrderCost never
     * returns null.
     */
    OrderCost orderCost = new OrderCost();

    public OrderRecord() {
    }

    /**
     * Reads every field back from keys ending in index, and each missing key takes the default
     * shown. Date fields fall back to the moment of loading, and PreferenceStore prints stack
     * traces for missing dates.
     */
    void load(PreferenceStore prefs, int index) {
        id = prefs.getInt("idx" + index, -1);
        from = prefs.getString("from" + index, "");
        to = prefs.getString("to" + index, "");
        fio = prefs.getString("fio" + index, "");
        comment = prefs.getString("comment" + index, "");
        phoneCat = prefs.getString("phoneCat" + index, "");
        endTime = prefs.getDate("endTime" + index, new Date());
        waiting = prefs.getInt("waiting" + index, 0);
        tariffId = prefs.getInt("idtariff" + index, -1);
        distance = prefs.getInt("distance" + index, 0);
        nameLogo = prefs.getString("namelogo" + index, "");
        summaTarifGrid = prefs.getBigDecimal("summaTarifGrid" + index, BigDecimal.ZERO);
        finishOrderTime = prefs.getDate("finishOrderTime" + index, new Date());
        statusComplete = prefs.getString("statusComplete" + index, "");
        latitude = prefs.getDouble("latitude" + index, 0d);
        longitude = prefs.getDouble("longitude" + index, 0d);
        takenReserve = prefs.getBoolean("takenreserve" + index, false);
        predvar = prefs.getBoolean("predvar" + index, false);
        predvarEndTime = prefs.getDate("predvarEndTime" + index, new Date());
        color = prefs.getInt("color" + index, 0);
        waitingList = prefs.getString("waitingList" + index, "1,3,5,7,9");
        rating = prefs.getInt("rating" + index, 0);
        ratingCount = prefs.getInt("ratingCnt" + index, 0);
        prefs.getString("tariff" + index, ""); // значение не используется
        // The tariff prefix is the index followed by "1", so order 3 uses prefix "31".
        tariff = Tariff.load(prefs, index + "1");
        zagorodFrom = prefs.getBoolean("zagorodfrom" + index, false);
        zagorodTo = prefs.getBoolean("zagorodto" + index, false);
        maxCredit = prefs.getBigDecimal("maxcredit" + index, BigDecimal.ZERO);
        maxCreditPercent = prefs.getBigDecimal("maxcredit_percent" + index, BigDecimal.ZERO);
        bonusTrip = prefs.getBoolean("isbonustrip" + index, false);
        paymentType = prefs.getInt("paymenttype" + index, 0);
        phone = prefs.getString("phone" + index, "");
        // decodeList keeps the items parsed before any malformed one.
        addressList = AddressItem.decodeList(prefs.getString("adrtolist" + index, ""), codec);
        fineInfo = prefs.getString("fineinfo" + index, "");
        arrivingTimeMinutes = prefs.getBigDecimal("arrivingTimeMinutes" + index, BigDecimal.ZERO);
        districtIdx = prefs.getInt("idxDistrict" + index, -1);
        // Cost keys use the plain index, next to this record's own keys.
        orderCost.load(prefs, index);
    }

    /**
     * Writes the same keys that load reads. putDate stores a null date as the current time, and
     * putString stores a null string as empty.
     */
    void save(PreferenceStore prefs, int index) {
        prefs.putInt("idx" + index, id);
        prefs.putString("from" + index, from);
        prefs.putString("to" + index, to);
        prefs.putString("fio" + index, fio);
        prefs.putString("comment" + index, comment);
        prefs.putString("phoneCat" + index, phoneCat);
        prefs.putDate("endTime" + index, endTime);
        prefs.putInt("waiting" + index, waiting);
        prefs.putInt("idtariff" + index, tariffId);
        prefs.putInt("distance" + index, distance);
        prefs.putString("namelogo" + index, nameLogo);
        prefs.putBigDecimal("summaTarifGrid" + index, summaTarifGrid);
        prefs.putDate("finishOrderTime" + index, finishOrderTime);
        prefs.putString("statusComplete" + index, statusComplete);
        prefs.putDouble("latitude" + index, latitude);
        prefs.putDouble("longitude" + index, longitude);
        prefs.putBoolean("takenreserve" + index, takenReserve);
        prefs.putBoolean("predvar" + index, predvar);
        prefs.putDate("predvarEndTime" + index, predvarEndTime);
        prefs.putInt("color" + index, color);
        prefs.putString("waitingList" + index, waitingList);
        prefs.putInt("rating" + index, rating);
        prefs.putInt("ratingCnt" + index, ratingCount);
        // Must use the same index+"1" prefix as load, or load will look under different keys.
        Tariff.save(prefs, index + "1", tariff);
        prefs.putBoolean("zagorodfrom" + index, zagorodFrom);
        prefs.putBoolean("zagorodto" + index, zagorodTo);
        prefs.putBigDecimal("maxcredit" + index, maxCredit);
        prefs.putBigDecimal("maxcredit_percent" + index, maxCreditPercent);
        prefs.putBoolean("isbonustrip" + index, bonusTrip);
        prefs.putInt("paymenttype" + index, paymentType);
        prefs.putString("phone" + index, phone);
        // An empty address list is stored as an empty string.
        String adrToListStr = AddressItem.encodeList(this.addressList, codec);
        prefs.putString("adrtolist" + index, adrToListStr);
        prefs.putString("fineinfo" + index, fineInfo);
        prefs.putBigDecimal("arrivingTimeMinutes" + index, arrivingTimeMinutes);
        prefs.putInt("idxDistrict" + index, districtIdx);
        orderCost.save(prefs, index);
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio;
        if (this.fio == null)
            this.fio = "";
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
        if (this.from == null)
            this.from = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
        if (this.to == null)
            this.to = "";
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
        if (this.comment == null)
            this.comment = "";
    }

    public String getPhoneCat() {
        return phoneCat;
    }

    public void setPhoneCat(String phoneCat) {
        this.phoneCat = phoneCat;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Pads on the left with zeros and keeps the last two characters: 7 gives "07", 123 gives "23",
     * and -5 gives "-5".
     */
    public static String padTwoDigits(int x) {
        String s = ("00" + x);
        return s.substring(s.length() - 2);
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getWaiting() {
        return waiting;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }

    public int getTariffId() {
        return tariffId;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getNameLogo() {
        return nameLogo;
    }

    public void setNameLogo(String nameLogo) {
        this.nameLogo = nameLogo;
    }

    public BigDecimal getSummaTarifGrid() {
        return summaTarifGrid;
    }

    public void setSummaTarifGrid(BigDecimal summaTarifGrid) {
        // Null becomes zero because save's putBigDecimal calls toPlainString on the value.
        this.summaTarifGrid = summaTarifGrid == null ? BigDecimal.ZERO : summaTarifGrid;
    }

    public Date getFinishOrderTime() {
        // A null finish time reads as the current moment, with a new Date on each call.
        return finishOrderTime == null ? new Date() : finishOrderTime;
    }

    public void setFinishOrderTime(Date finishOrderTime) {
        this.finishOrderTime = finishOrderTime;
    }

    public String getStatusComplete() {
        return statusComplete;
    }

    public void setStatusComplete(String statusComplete) {
        this.statusComplete = statusComplete;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public boolean isTakenReserve() {
        return takenReserve;
    }

    public boolean isPredvar() {
        return predvar;
    }

    public Date getPredvarEndTime() {
        return predvarEndTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        if (this.phone == null)
            this.phone = "";
    }

    @Override
    public String toString() {
        // The tariff appears through Tariff.serialize and the cost through OrderCost.toString.
        return "OrderRecord [comment=" + comment + ", distance=" + distance
                + ", endTime=" + endTime + ", finishOrderTime="
                + finishOrderTime + ", fio=" + fio + ", from=" + from
                + ", tariff=" + Tariff.serialize(tariff) + ", idx=" + id
                + ", namelogo=" + nameLogo + ", phoneCat=" + phoneCat
                + ", statusComplete=" + statusComplete + ", summaTarifGrid="
                + summaTarifGrid + ", to=" + to + ", waiting=" + waiting
                + ", latitude=" + latitude
                + ", longitude=" + longitude + ", takenreserve=" + takenReserve
                + ", predvar=" + predvar + ", predvarEndTime=" + predvarEndTime + ", color=" + color + ", waitingList=" + waitingList + ", rating=" + rating + ", ratingCnt=" + ratingCount +
                ", zagorodFrom=" + zagorodFrom + ", zagorodTo=" + zagorodTo +
                ", maxcredit=" + maxCredit + ", maxcredit_percent=" + maxCreditPercent +
                ",isbonustrip=" + bonusTrip +
                ",paymenttype=" + paymentType +
                ", phone=" + phone +
                ",distance=" + distance +
                ",arrivingtime=" + arrivingTimeMinutes +
                ", idxDistrict=" + districtIdx +
                ",ordercosttype=" + orderCost +
                "]";
    }

    public String getWaitingList() {
        return waitingList;
    }

    public int getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    /**
     * Replaces the tariff with whatever Tariff.parse builds from the given JSON text.
     */
    public void setTariff(String jsonTariff) {
        tariff = Tariff.parse(jsonTariff);
    }

    public Tariff getTariff() {
        return tariff;
    }

    public BigDecimal getMaxCredit() {
        return maxCredit;
    }

    public void setMaxCredit(BigDecimal maxCredit) {
        this.maxCredit = maxCredit == null ? BigDecimal.ZERO : maxCredit;
    }

    public BigDecimal getMaxCreditPercent() {
        return maxCreditPercent;
    }

    public void setMaxCreditPercent(BigDecimal maxCreditPercent) {
        this.maxCreditPercent = maxCreditPercent == null ? BigDecimal.ZERO : maxCreditPercent;
    }

    public void setBonusTrip(boolean bonusTrip) {
        this.bonusTrip = bonusTrip;
    }

    public boolean isBonusTrip() {
        return bonusTrip;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public List<AddressItem> getAddressList() {
        // Returns the live list, so changes that callers make to it are written by the next save.
        return addressList;
    }

    public void setAddressList(List<AddressItem> addressList) {
        this.addressList = addressList;
    }

    public String getFineInfo() {
        return fineInfo;
    }

    public BigDecimal getArrivingTimeMinutes() {
        return arrivingTimeMinutes;
    }

    public int getDistrictIdx() {
        return districtIdx;
    }

    public void setDistrictIdx(int districtIdx) {
        this.districtIdx = districtIdx;
    }

    public OrderCost getOrderCost() {
        return orderCost;
    }

    /**
     * Returns addresses unchanged in both directions.
     */
    private static class IdentityAddressCodec implements AddressItem.AddressCodec {
        @Override
        public String encode(String source) {
            return source;
        }

        @Override
        public String decode(String source) {
            return source;
        }
    }
}
