/*
 * Call (OkHttp's RealCall in the project's form): client the client it runs on,
 * transmitter its transmitter, originalRequest the request as first made.
 */
package T4;

import L4.ComponentHolder;

import okhttp3.Request;

public final class RealCall {

    /** The client a call runs on: dispatcher is its dispatcher (a ComponentHolder of the queue kind). */
    public static final class Client {
        public final ComponentHolder dispatcher;

        public Client(ComponentHolder dispatcher) {
            this.dispatcher = dispatcher;
        }
    }

    public final Client client;
    public final W4.Transmitter transmitter;
    public final Request originalRequest;

    public RealCall(Client client, Request originalRequest) {
        this.client = client;
        this.transmitter = new W4.Transmitter();
        this.originalRequest = originalRequest;
    }
}
