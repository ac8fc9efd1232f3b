/*
 * Writes its body directly as binary instead of through keys: a boolean for successful, a UTF
 * string for message, then a boolean for closedSmena. readBody must read them in exactly that
 * order, or the values shift and the stream is misread. The constructor presets a fixed notice as
 * the message and false for both flags.
 */
package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class OutdatedVersionResponse extends AbstractSimplePacket {
	boolean closedSmena;
	boolean successful;
	String message;

	public OutdatedVersionResponse() {
		closedSmena = false;
		successful = false;
		message = "У Вас устаревшая версия программы. Следует установить обновленную версию. Попробуйте перезапустить программу для автоматического обновления";
	}

	@Override
	protected void readBody(DataInput inn) throws IOException {
		this.successful = inn.readBoolean();
		this.message = inn.readUTF();
		this.closedSmena = inn.readBoolean();

	}

	@Override
	protected void writeBody(DataOutput out) throws IOException {
		out.writeBoolean(successful);
		// writeUTF uses a two-byte length prefix, so an encoded message longer than 65535 bytes
		// throws UTFDataFormatException.
		out.writeUTF(this.message);
		out.writeBoolean(closedSmena);
	}

	@Override
	public String toString() {
		return "PacketLoginResponse{closedSmena=" + closedSmena
				+ ", successful=" + successful + ", message='" + message + '\''
				+ "}";
	}

}
