/*
 * Project call (OkHttp's RealCall in the project's form): a the client it runs on, b its
 * transmitter, c the request as first made.
 */
package T4;

import L4.ComponentHolder;

import okhttp3.Request;

public final class A_2 {

    /** The client a call runs on: a is its dispatcher (a ComponentHolder of the queue kind). */
    public static final class Client {
        public final ComponentHolder a;

        public Client(ComponentHolder dispatcher) {
            this.a = dispatcher;
        }
    }

    public final Client a;
    public final W4.k_2 b;
    public final Request c;

    public A_2(Client client, Request originalRequest) {
        this.a = client;
        this.b = new W4.k_2();
        this.c = originalRequest;
    }
}
