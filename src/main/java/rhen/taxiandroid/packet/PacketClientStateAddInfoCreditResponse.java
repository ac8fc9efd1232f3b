/*
 * Response packet adding only a toString that shows message and success.
 */
package rhen.taxiandroid.packet;

public class PacketClientStateAddInfoCreditResponse extends SimpleResponse {
  @Override
  public String toString() {
    return "PacketClientStateAddInfoCreditResponse [" +
            "message=" + message +
            ", successful=" + successful +
            ']';
  }
}
