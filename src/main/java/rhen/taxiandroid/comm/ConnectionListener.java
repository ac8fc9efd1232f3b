package rhen.taxiandroid.comm;

import rhen.taxiandroid.packet.Packet;

/**
 * TcpConnection calls both methods from its own receive thread.
 */
public interface ConnectionListener {

    /**
     * При ошибке соединения
     */
    public void onError(String text, Exception ex);

    /**
     * При поступлении пакета
     */
    public void onPacket(Packet packet);


}
