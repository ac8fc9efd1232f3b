/*
 * Holds one outstanding request: the response class it expects, the response once it arrives, and
 * a cancel flag. RequestSender fills it in and notifies the thread waiting on this object.
 */
package rhen.taxiandroid.comm;

import rhen.taxiandroid.packet.Packet;

class PendingRequest<T extends Packet> {

    T response = null;
    private boolean cancelled = false;

    Class<T> responseClass;

    public PendingRequest(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    /**
     * Requires exact class equality, so a subclass of the expected response class does not match.
     */
    public boolean matchesClass(Class aClass) {
        return responseClass.equals(aClass);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
