package rhen.taxiandroid.packet;

  /**
   * Body comes entirely from OrderIdxPacket; toString shows only orderIdx.
   */
  public class ReservationTakeRequest extends OrderIdxPacket {

    @Override
    public String toString() {
      return "PacketTakeReservOrderRequest " + "[orderIdx=" + this.orderIdx +  "]";
    }
  }
