/*
 * Project service proxy handler (Retrofit's create() handler in the project's form): methods of
 * Object run on the handler itself; a service method taking a header map and a body is a POST to
 * the base URL plus the method's name on the retrofit's client; any other is refused.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import http.HttpClient;
import http.ParsedUrl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class ServiceMethodHandler implements InvocationHandler {
    public final ScanResultHandler retrofit;

    public ServiceMethodHandler(ScanResultHandler retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args == null ? new Object[0] : args);
        }
        if (args != null && args.length == 2 && args[0] instanceof Map && args[1] instanceof RequestBody) {
            Request.Builder request = new Request.Builder()
                    .url(((ParsedUrl) retrofit.names).url + method.getName())
                    .post((RequestBody) args[1]);
            // a header whose value is null is left out
            for (Map.Entry<?, ?> header : ((Map<?, ?>) args[0]).entrySet()) {
                if (header.getValue() != null) {
                    request.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            return ((HttpClient) retrofit.typeList).newCall(request.build());
        }
        throw new UnsupportedOperationException("No request declared for " + method);
    }
}
