package rhen.taxiandroid.packet;

  /**
   * Body comes entirely from OrderIdxPacket; toString shows only orderIdx.
   */
  public class ReservationCancelRequest extends OrderIdxPacket {

    @Override
    public String toString() {
      return "PacketReservOrderCanselRequest " + "[orderIdx=" + this.orderIdx + "]";
    }
  }
