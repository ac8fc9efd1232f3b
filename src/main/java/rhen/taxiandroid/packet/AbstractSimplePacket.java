/*
 * Base for packets with no body. readBody and writeBody do nothing, so a subclass sends no body
 * unless it overrides both, as OutdatedVersionResponse does.
 */
package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractSimplePacket extends Packet {
  @Override
  protected void readBody(DataInput inn) throws IOException {}

  @Override
  protected void writeBody(DataOutput out) throws IOException {}

  @Override
  public String toString() {
    return "AbstractPacketSimple []";
  }
}
