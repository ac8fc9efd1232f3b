package rhen.taxiandroid.packet;

public abstract class CodeResponse extends UniversalPacket {
    protected int code;

    protected byte flag;

    /**
     * A missing "o" gives -1. The flag is stored as an int under "w" and narrowed to a byte on
     * read, so only the low 8 bits survive; 300 reads back as 44.
     */
    @Override
    protected void loadFields(PreferenceStore sets) {
        code = sets.getInt("o", -1);
        flag = (byte) sets.getInt("w", 0);
    }

    @Override
    protected void saveFields(PreferenceStore sets) {
        sets.putInt("o", code);
        sets.putInt("w", flag);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }
}
