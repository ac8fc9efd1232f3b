package rhen.taxiandroid.packet;

  /**
   * Body comes entirely from CodeResponse; toString shows only orderIdx.
   */
  public class ReservationTakeRequest extends CodeResponse {

    @Override
    public String toString() {
      return "PacketTakeReservOrderRequest " + "[orderIdx=" + this.orderIdx +  "]";
    }
  }
