/*
 * A SimpleResponse with no fields of its own; toString prints the inherited message and successful
 * values.
 */
package rhen.taxiandroid.packet;

  public class FreeOrderTakeResponse extends SimpleResponse {

    @Override
    public String toString() {
      return "PacketTakeFreeOrderResponse" + " [message=" + this.message + ", successful=" + this.successful + "]";
    }
  }
