/*
 * Project call callback (Retrofit's Callback in the project's form): I gets the parsed response,
 * c0 the failure.
 */
package sytafen.retrofit2;

public interface f_2 {

    void I(c_2 call, M_2 response);

    void c0(c_2 call, Throwable error);
}
