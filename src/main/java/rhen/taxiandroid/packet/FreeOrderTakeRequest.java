package rhen.taxiandroid.packet;

  /**
   * Uses the OrderIdxPacket orderIdx and waitTime fields as the request body.
   */
  public class FreeOrderTakeRequest extends OrderIdxPacket {

    @Override
    public String toString() {
      return "PacketTakeFreeOrderRequest " + "[orderIdx=" + this.orderIdx + ", waitTime=" + this.waitTime + "]";
    }
  }
