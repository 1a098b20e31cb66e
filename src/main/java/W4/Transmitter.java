/*
 * Transmitter (OkHttp's Transmitter in the project's form): tracks the exchange in flight.
 * exchangeMessageDone is told that the request or response of an exchange is done and lets the exchange go once
 * both are; noMoreExchanges marks that no more exchanges will be made. Both hand the failure back.
 */
package W4;

import L4.ComponentHolder;

import java.io.IOException;

public final class Transmitter {

    public ComponentHolder exchange;
    public boolean exchangeRequestDone;
    public boolean exchangeResponseDone;
    public boolean noMoreExchanges;

    public IOException exchangeMessageDone(ComponentHolder exchange, boolean requestDone, boolean responseDone, IOException e) {
        synchronized (this) {
            if (exchange != this.exchange) {
                return e;
            }
            if (requestDone) {
                exchangeRequestDone = true;
            }
            if (responseDone) {
                exchangeResponseDone = true;
            }
            if (exchangeRequestDone && exchangeResponseDone) {
                this.exchange = null;
            }
        }
        return e;
    }

    public IOException noMoreExchanges(IOException e) {
        synchronized (this) {
            noMoreExchanges = true;
        }
        return e;
    }
}
