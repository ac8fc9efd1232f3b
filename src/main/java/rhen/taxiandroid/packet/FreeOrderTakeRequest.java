package rhen.taxiandroid.packet;

  /**
   * Uses the CodeResponse code and flag fields as the request body.
   */
  public class FreeOrderTakeRequest extends CodeResponse {

    @Override
    public String toString() {
      return "PacketTakeFreeOrderRequest " + "[orderIdx=" + this.code + ", waitTime=" + this.flag + "]";
    }
  }
