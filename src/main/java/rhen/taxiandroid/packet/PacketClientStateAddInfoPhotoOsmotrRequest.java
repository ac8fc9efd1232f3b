/*
 * Request packet adding nothing beyond its base class.
 */
package rhen.taxiandroid.packet;

public class PacketClientStateAddInfoPhotoOsmotrRequest extends AbstractSimplePacket {
  @Override
  public String toString() {
    return "PacketClientStateAddInfoPhotoOsmotrRequest";
  }
}
