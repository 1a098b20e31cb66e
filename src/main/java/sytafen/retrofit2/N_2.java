/*
 * Project service proxy handler (Retrofit's create() handler in the project's form): methods of
 * Object run on the handler itself; a method without a declared request is refused.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class N_2 implements InvocationHandler {
    public final ScanResultHandler retrofit;

    public N_2(ScanResultHandler retrofit) {
        this.retrofit = retrofit;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args == null ? new Object[0] : args);
        }
        throw new UnsupportedOperationException("No request declared for " + method);
    }
}
