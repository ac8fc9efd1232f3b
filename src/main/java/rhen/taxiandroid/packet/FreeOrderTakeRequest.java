package rhen.taxiandroid.packet;

  /**
   * Uses the CodeResponse orderIdx and waitTime fields as the request body.
   */
  public class FreeOrderTakeRequest extends CodeResponse {

    @Override
    public String toString() {
      return "PacketTakeFreeOrderRequest " + "[orderIdx=" + this.orderIdx + ", waitTime=" + this.waitTime + "]";
    }
  }
