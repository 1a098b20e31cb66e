/*
 * Response builder (OkHttp's Response.Builder in the project's form): builder is the
 * library's builder, exchange the exchange (ComponentHolder kind 3) whose codec read the headers.
 */
package T4;

import L4.ComponentHolder;

import okhttp3.Response;

public final class ResponseBuilder {

    public final Response.Builder builder = new Response.Builder();
    public ComponentHolder exchange;
}
