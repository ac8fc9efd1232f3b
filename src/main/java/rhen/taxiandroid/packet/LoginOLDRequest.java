package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A stream-based login body, written in this order: int protocolVersion, int pozivnoy, UTF
 * version, int password, boolean needOpenSmena and UTF mtEvent. readBody reads the same order
 * back.
 */
public class LoginOLDRequest extends AbstractSimplePacket {

	/**
	 * Read first, so that readBody can tell whether the boolean field is present.
	 */
	int protocolVersion = 24;

	int pozivnoy;
    
    String version;

    int password;

    String mtEvent = "nop";
    
    boolean needOpenSmena;

    protected void readBody(DataInput dis) 
    	throws IOException
    {
        protocolVersion = dis.readInt();
        pozivnoy = dis.readInt();
        version = dis.readUTF();
        password = dis.readInt();
        // The boolean is read only when protocolVersion is at least 4. writeBody always writes it,
        // so the default of 24 keeps both sides aligned.
        if (protocolVersion>=4)
        	needOpenSmena = dis.readBoolean();
        mtEvent = dis.readUTF();
    }

    protected void writeBody(DataOutput dos)
    	throws IOException
    {
        dos.writeInt(protocolVersion);
        dos.writeInt(pozivnoy);
        // version has no default, so it must be assigned before writeBody runs, because writeUTF
        // does not accept null.
        dos.writeUTF(version);
        dos.writeInt(password);
        dos.writeBoolean(needOpenSmena);
        dos.writeUTF(mtEvent);
    }

    public String toString() 
	{
        return "PacketLoginOLDRequest{" +
                "protocolVersion=" + protocolVersion +
                ", pozivnoy=" + pozivnoy +
                ", version='" + version + '\'' +
                ", password=" + password +
                ", mtEvent='" + mtEvent + '\'' +
                ", needOpenSmena=" + needOpenSmena +
                '}';
    }
}
