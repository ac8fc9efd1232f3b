/*
 * Base packet whose body is a counted list of string key/value pairs held in one PreferenceStore;
 * subclasses map their fields onto that store through loadFields and saveFields. Reading fills the
 * store from the stream and then calls loadFields. Writing calls saveFields first and then writes
 * out the whole store, so subclass values are copied in before every send.
 */
package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;

public abstract class UniversalPacket extends Packet {

    private PreferenceStore content = new PreferenceStore();

    protected void loadFields(PreferenceStore sets) {

    }

    protected void saveFields(PreferenceStore sets) {

    }

    @Override
    protected final void readBody(DataInput dis) throws IOException {
        // Keys read from the stream are added to the existing store, so reading twice into one
        // packet keeps keys from the first read that the second does not overwrite.
        int fieldSize = dis.readInt();
        for (int i = 0; i < fieldSize; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            content.putString(key, value);
        }

        loadFields(content);
    }

    @Override
    protected final void writeBody(DataOutput dos) throws IOException {
        saveFields(content);

        // This count must equal the number of pairs written after it, because readBody loops
        // exactly that many times.
        dos.writeInt(content.size());

        Enumeration<String> keys = content.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String value = content.getString(key, "");

            dos.writeUTF(key);
            dos.writeUTF(value);
        }

    }

    @Override
    public String toString() {
        return "AbstractPacketUniversal [content=" + this.content + "]";
    }

}
