/*
 * Call (OkHttp's RealCall in the project's form): a the client it runs on, b its
 * transmitter, c the request as first made.
 */
package T4;

import L4.ComponentHolder;

import okhttp3.Request;

public final class RealCall {

    /** The client a call runs on: a is its dispatcher (a ComponentHolder of the queue kind). */
    public static final class Client {
        public final ComponentHolder a;

        public Client(ComponentHolder dispatcher) {
            this.a = dispatcher;
        }
    }

    public final Client a;
    public final W4.Transmitter b;
    public final Request c;

    public RealCall(Client client, Request originalRequest) {
        this.a = client;
        this.b = new W4.Transmitter();
        this.c = originalRequest;
    }
}
