/*
 * The call adapter factory the API client puts ahead of the built-in ones. It adapts no return
 * type itself (the RxJava adapter it stood for in the original build has no counterpart here), so
 * every service method falls through to the default adapters.
 */
package interceptors;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import sytafen.retrofit2.CallAdapterFactory;
import sytafen.retrofit2.CallAdapter;

public final class HeaderInterceptor extends CallAdapterFactory {

    @Override
    public CallAdapter get(Type returnType, Annotation[] annotations, ScanResultHandler retrofit) {
        return null;
    }
}
