package rhen.taxiandroid.packet;

public abstract class CodeResponse extends UniversalPacket {
    protected int orderIdx;

    protected byte waitTime;

    /**
     * A missing "o" gives -1. The wait time is stored as an int under "w" and narrowed to a byte on
     * read, so only the low 8 bits survive; 300 reads back as 44.
     */
    @Override
    protected void loadFields(PreferenceStore sets) {
        orderIdx = sets.getInt("o", -1);
        waitTime = (byte) sets.getInt("w", 0);
    }

    @Override
    protected void saveFields(PreferenceStore sets) {
        sets.putInt("o", orderIdx);
        sets.putInt("w", waitTime);
    }

    public void setOrderIdx(int orderIdx) {
        this.orderIdx = orderIdx;
    }

    public void setWaitTime(byte waitTime) {
        this.waitTime = waitTime;
    }
}
