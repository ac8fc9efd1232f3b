/*
 * Abstract packet carrying a success flag and a text message, written to the packet's preference
 * store under "s" and "m" before sending and read back from it on receipt.
 */
package rhen.taxiandroid.packet;

public abstract class SimpleResponse extends UniversalPacket {
    protected String message;

    protected boolean successful;

    @Override
    protected void loadFields(PreferenceStore sets) {
        successful = sets.getBoolean("s", false);
        // A missing "m" gives the fixed fallback text shown here, and a missing "s" gives false,
        // so a packet with neither key reads as a failure with that text.
        message = sets.getString("m", "APSR Ошибка");
    }

    @Override
    protected void saveFields(PreferenceStore sets) {
        sets.putBoolean("s", successful);
        sets.putString("m", message);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    @Override
    public String toString() {
        return "AbstractPacketSimpleResponse [message=" + message + ", successful=" + successful + "]";
    }

}
