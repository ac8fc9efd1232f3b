package rhen.taxiandroid.packet;

  /**
   * Body comes entirely from CodeResponse; toString shows only orderIdx.
   */
  public class ReservationCancelRequest extends CodeResponse {

    @Override
    public String toString() {
      return "PacketReservOrderCanselRequest " + "[orderIdx=" + this.orderIdx + "]";
    }
  }
