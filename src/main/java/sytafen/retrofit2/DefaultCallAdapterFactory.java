/*
 * Project default call adapter factory (Retrofit's DefaultCallAdapterFactory in the project's
 * form): adapts HttpCall return types, handing calls back through the callback executor (ExecutorCallbackCall) when
 * there is one.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

/**
 * Turns service methods declared to return HttpCall into call adapters: get checks the raw return
 * type and takes the response type from its first type argument. The adapter it returns hands the
 * OkHttpCall back inside an ExecutorCallbackCall when a callback executor was given.
 */
public final class DefaultCallAdapterFactory extends CallAdapterFactory {
    public final Executor callbackExecutor;

    public DefaultCallAdapterFactory(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public CallAdapter get(Type returnType, Annotation[] annotations, ScanResultHandler retrofit) {
        // Any other raw return type yields null, so this factory claims nothing for it.
        if (rawType(returnType) != HttpCall.class) {
            return null;
        }
        // A bare HttpCall has no type argument to read a response type from, so it is rejected.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Call return type must be parameterized as Call<Foo> or Call<? extends Foo>");
        }
        final Type responseType = parameterUpperBound(0, (ParameterizedType) returnType);
        final Executor executor = this.callbackExecutor;
        return new CallAdapter() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Object adapt(OkHttpCall call) {
                // With a null executor the OkHttpCall itself is returned unwrapped.
                return executor == null ? call : new ExecutorCallbackCall(executor, call);
            }
        };
    }
}
