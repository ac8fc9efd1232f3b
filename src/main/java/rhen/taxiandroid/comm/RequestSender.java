/*
 * Pairs each outgoing packet with the next incoming packet of a chosen class. sendAndWait
 * registers a PendingRequest in the shared pending list, sends the packet and blocks for up to the
 * read timeout. The receiving side passes each packet to dispatchResponse, which hands it to the
 * first waiting request expecting exactly that class and wakes it. cancelAll wakes every waiter
 * with the cancel flag set. All access to the list goes through a lock on the list itself.
 */
package rhen.taxiandroid.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.packet.Packet;
import rhen.taxiandroid.system.AppSettings;

/**
 * Отсылает запрос серверу, а при приеме ответа возвращает принятый ответ.
 */
public class RequestSender {

    /**
     * PendingRequest entries in registration order; dispatchResponse serves the earliest matching
     * one first.
     */
    private Vector pending;
    private BaseConnection connection;
    private AppSettings settings;
    private Logger log;


    public RequestSender(BaseConnection connection, AppSettings settings) {
        this.pending = new Vector();
        this.log = LoggerFactory.getLogger(getClass());
        this.connection = connection;
        this.settings = settings;
    }

    /**
     * При приеме ответа вызывается этот метод.
     *
     * @return true если был ожидающий пакет, и ответ отдали ему
     */
    public boolean dispatchResponse(Packet p) {
        // Scans in registration order and stops at the first match. Later requests for the same
        // class keep waiting. Returns false when nothing is waiting for this class.
        synchronized (pending) {
            for (Enumeration e = pending.elements(); e.hasMoreElements(); ) {
                PendingRequest r = (PendingRequest) e.nextElement();
                if (r.matchesClass(p.getClass())) {
                    // Taking the request's lock is required for notify, and it blocks until the
                    // sender has entered wait, so the response cannot be lost.
                    synchronized (r) {
                        r.setResponse(p);
                        r.notify();
                    }
                    return true;
                }
            }

        }
        return false;
    }


    public <T extends Packet> T sendAndWait(Packet p, Class<T> responseClass) throws IOException, CancelledException,
            NoResponseException {

        log.debug("Send packet and wait IN " + p.toString());

        PendingRequest<T> request = new PendingRequest<T>(responseClass);
        synchronized (pending) {
            pending.addElement(request);
        }
        try {
            // Sending while holding the request's lock means a fast reply cannot be delivered
            // before wait starts. dispatchResponse needs this lock, and wait releases it.
            synchronized (request) {
                connection.send(p);
                // Returns on notify, on timeout or spuriously. Object.wait(0) waits with no limit.
                request.wait(settings.getReadTimeout());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Unless a response or cancel already arrived, this ends
            // in NoResponseException.
            Thread.currentThread().interrupt();
        } finally {
            // Runs even when send throws IOException, so a failed request never stays registered.
            synchronized (pending) {
                pending.removeElement(request);
            }
        }
        // Cancel is checked before the response, so a cancelled request throws even if a response
        // was also stored.
        if (request.isCancelled()) {
            throw new CancelledException();
        } else if (request.response == null) {
            throw new NoResponseException();
        }

        log.debug("Send packet and wait OUT " + p.toString());


        return request.response;
    }

    /**
     * The flag is set before the notify, so each woken waiter throws CancelledException. Clearing
     * the list also stops any late response from reaching these requests.
     */
    public void cancelAll() {
        synchronized (pending) {
            for (Enumeration e = pending.elements(); e.hasMoreElements(); ) {
                PendingRequest r = (PendingRequest) e.nextElement();
                r.setCancelled(true);
                synchronized (r) {
                    r.notify();
                }
            }
            pending.removeAllElements();
        }
    }

}
