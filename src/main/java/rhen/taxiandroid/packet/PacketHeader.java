package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The header is 6 bytes on the wire: the magic byte 123, a type byte, then a 4-byte big-endian
 * body size.
 */
public class PacketHeader
{
    byte type;
    
    int size;
    
    public boolean toggle = false;

    /**
     * Ctor for empty packet header object
     */
    public PacketHeader()
    { }
    
    /**
     * Ctor for packet header object
     * 
     * @param ptype byte packet type
     * @param psize int packet size, not include header size
     */
    public PacketHeader(byte ptype, int psize)
    {
        type = ptype;
        size = psize;
    }   
    
    /**
     * Read header data from data input stream into header object
     * 
     * @param input DataInput input stream object
     */
    protected void readHeader(DataInput input) 
    	throws IOException
    {
  	
    	// A stream that does not start with 123 is rejected before type or size is trusted.
    	byte magicNumber = readTogglingByte(input);
    	if (magicNumber!=123)
    	{
    		throw new IOException ("Error magick number in input packet");
    	}
        
        type = readTogglingByte(input);

        size = input.readInt();
    }

	/**
	 * Flips toggle on each call. A full header reads two bytes through here, so toggle ends where
	 * it started unless the magic check throws between the two reads.
	 */
	public byte readTogglingByte(DataInput dis) 
		throws IOException
	{
		toggle = true^toggle;
		byte b = dis.readByte();
		return b;
	}
    
    /**
     * Save header data from header object to data output stream
     * 
     * @param dos DataOutput output stream object
     */
    protected void writeHeader(DataOutput dos)
    	throws IOException
    {        
        dos.writeByte(123);
        // Only the low 8 bits of type are written.
        dos.writeByte(type);
        dos.writeInt(size);
    }
    
    /**
     * serialization method redirect to {@link #readHeader readHeader}
     */
    public void read(DataInput input) 
    	throws IOException
    {
        readHeader(input);
    }

    /**
     * serialization method redirect to {@link #writeHeader writeHeader}
     */
    public void write(DataOutput output)
    	throws IOException
    {
        writeHeader(output);
    }
    
    /**
     * Return packet size field of head object
     * @return int packet size
     */
    public int getSize()
    {
        return size;
    }
    
    /**
     * Return packet type field of head object
     * @return byte packet type
     */
    public byte getType()
    {
        return type;
    }
    
    /**
     * Return string of constant text and fields packet type and
     * packet size of head object
     */
    public String toString()
    {
        return "PacketHeader [_packetsize=" + size + ", _packettype=" + type
                + "]";
    }

}
