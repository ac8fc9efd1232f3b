/*
 * Subclasses supply readBody and writeBody. read consumes only the body, so the caller must read
 * the header before it. write sends a header carrying the id from PacketRegistry.idOf and the body
 * length.
 */
package rhen.taxiandroid.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/*****

Абстрактный класс пакета: при записи перед телом пакета пишется заголовок с его идентификатором и длиной

*****/

public abstract class Packet {

	protected abstract void readBody(DataInput in) throws IOException;

	protected abstract void writeBody(DataOutput out) throws IOException;

	public void read(DataInput in) throws IOException {
		readBody(in);
	}

	public void write(DataOutput out) throws IOException {
		// The body is written to a buffer first because the header needs its byte length before
		// anything is sent; a 10-byte body gives a header length of 10.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(buffer);
			writeBody(dos);
			byte id = PacketRegistry.idOf(this);
			PacketHeader header = new PacketHeader(id, buffer.size());
			ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
			try {
				DataOutputStream headerStream = new DataOutputStream(buffer2);
				header.write(headerStream);
				buffer2.write(buffer.toByteArray());
				// Header and body are joined in a second buffer and handed to out in a single
				// write call.
				out.write(buffer2.toByteArray());
			} finally {
				buffer2.close();
			}
		} finally {
			buffer.close();
		}
	}
	
	@Override
	public String toString() {
		return "Packet []";
	}
	
}
