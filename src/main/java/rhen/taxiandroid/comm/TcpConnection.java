/*
 * Opens a TCP socket to the host and port from AppSettings and starts a reader thread running
 * run(). That thread decodes packets with PacketRegistry and passes each one, or a read failure,
 * to the listener. send writes a packet to the current output stream, holding that stream's lock.
 * close tears down the socket and streams and clears the reader-thread field. Each reader loop
 * compares itself with that field, so after close or a new connect an older reader stops
 * delivering packets and errors.
 */
package rhen.taxiandroid.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.packet.Packet;
import rhen.taxiandroid.packet.PacketRegistry;
import rhen.taxiandroid.system.AppSettings;

/**
 * TCP соединение с сервером
 */
public class TcpConnection extends BaseConnection implements Runnable {

    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private DataInputStream dataIn;
    private DataOutputStream dataOut;

    /**
     * Set by close before the streams shut, so the reader can tell a deliberate shutdown from a
     * real read failure.
     */
    private volatile boolean closed;
    /**
     * Identity of the current reader; a reader that no longer matches it exits quietly.
     */
    private volatile Thread thread;
    private Logger log;

    AppSettings settings;


    public TcpConnection(ConnectionListener listener, AppSettings settings) {
        super(listener);
        this.log = LoggerFactory.getLogger(getClass());
        this.settings = settings;

    }

    /**
     * Соединяется с сервером
     */
    public void connect() throws IOException {
        synchronized (this) {
            log.debug("TCPConnection.connect");

            // Shuts any earlier socket and clears the reader field, so the previous reader stops
            // before a new one starts.
            close(); // на всякий случай
            InetSocketAddress isa = new InetSocketAddress(settings.getCurrentHost(), settings.getCurrentPort());



            Socket sock = new Socket();
                // 10000 ms connect timeout. If it fails, the IOException leaves connect with the
                // connection still closed from the call above.
                sock.connect(isa, 10000);

                synchronized (this) {
                this.socket = sock;

                out = socket.getOutputStream();
                in = socket.getInputStream();

                dataIn = new DataInputStream(in);
                dataOut = new DataOutputStream(out);
                closed = false;
                // Replacing the field makes any reader still blocked on the old socket fail its
                // identity check.
                thread = new Thread(this);
                thread.start();
                }
        }
    }

    public synchronized void close() {
        log.debug("TCPConnection.close");
        // Set first so that the reader's read, failing on the socket closed below, is not reported
        // through onError.
        closed = true;

        try {
            if (out != null)
                out.close();
        } catch (IOException ex) {
        } finally {
            out = null;
        }
        try {
            if (in != null)
                in.close();
        } catch (IOException ex) {
        } finally {
            in = null;
        }

        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
        } finally {
            socket = null;
        }

        // Clearing the field ends the current reader's loop, and its identity check suppresses any
        // further delivery.
        thread = null;
        socket = null;
        in = null;
        out = null;
        dataIn = null;
        dataOut = null;

        Thread.yield();


    }

    /**
     * Отправляет пакет
     */
    public void send(Packet p) throws IOException {
        log.debug("TCPConnection.sendpacket " + p.toString());
        // Works on a local copy of the stream, so a concurrent close that nulls the field cannot
        // change it mid-write. Locking the stream keeps packets from different threads from
        // interleaving.
        DataOutputStream os = dataOut;
        if (os != null)
            synchronized (os) {
                p.write(os);
                os.flush();

            }
        else {
            log.debug("TCP connection was closed while sending packet " + p.toString());
            // Not connected: the caller gets an IOException with no message.
            throw new IOException();
        }
        log.debug("TCPConnection.sendpacket " + p.toString() + " done");


    }

    /**
     * Прием пакетов от сервера
     */
    public void run() {
        log.debug("TCPConnection.run (mainloop) IN");

        Thread myThread = Thread.currentThread();

        try {
            DataInputStream is;
            // Stops on close, on replacement by a newer connect, or once the input stream is
            // cleared.
            while (!closed && myThread == thread && (is = dataIn) != null) {
                log.debug("TCP Wait for packet");
                Packet p = PacketRegistry.readPacket(is);
                log.debug("TCP Received packet");
                if (!closed && myThread == thread) {
                    // Rechecked after the blocking read, because close or connect may have run
                    // while it waited. The listener runs on this reader thread.
                    listener.onPacket(p);
                }
            }

        } catch (IOException ex) {
            // Failures caused by close or by a newer connect are dropped silently.
            if (!closed && myThread == thread)
                listener.onError("Ошибка ввода-вывода при приеме данных", ex);
        } catch (Exception ex) {
            // Non-I/O failures, such as a decoding error, are reported even after close.
            listener.onError("Ошибка приема данных", ex);
        }

        log.debug("TCPConnection.run (mainloop) OUT");


    }

}
