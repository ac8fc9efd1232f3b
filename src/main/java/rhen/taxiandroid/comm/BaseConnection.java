/*
 * Abstract transport: subclasses implement connect, send and close, and pass incoming packets and
 * errors to the listener supplied at construction.
 */
package rhen.taxiandroid.comm;

import java.io.IOException;

import rhen.taxiandroid.packet.Packet;

public abstract class BaseConnection {
    protected ConnectionListener listener;

    public BaseConnection(ConnectionListener listener) {
        this.listener = listener;
    }

    /**Соединиться с сервером*/
    public abstract void connect() throws IOException;

    /**Отправить пакет*/
    public abstract void send(Packet p) throws IOException;

    /**Завершить работу, освободить ресурсы*/
    public abstract void close();

}
