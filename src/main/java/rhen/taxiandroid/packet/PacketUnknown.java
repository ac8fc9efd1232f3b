/*
 * Placeholder packet that remembers the type number it was created with and has an empty body in
 * both directions.
 */
package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;

public class PacketUnknown extends Packet {

	private int sentPacketType;
	
	public PacketUnknown(int packetType) {
		sentPacketType = packetType;
	}

	/**
	 * Reads nothing, so the stream is left where a body would start.
	 */
	@Override
	protected void readBody(DataInput inputStream) {
		// NOP
	}

	@Override
	protected void writeBody(DataOutput outputStream) {
		// NOP
	}
	
	public int getSentPacketType() {
		return sentPacketType;
	}

	@Override
	public String toString() {
		return "PacketUnknown [sentPacketType=" + sentPacketType + "]";
	}
	
}
