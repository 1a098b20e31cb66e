/*
 * Project future call adapter factory (Retrofit's CompletableFutureCallAdapterFactory in the
 * project's form): adapts CompletableFuture return types; the call is enqueued and its future (CallFuture)
 * completes with the HTTP response, or exceptionally with the failure.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Adapts service methods returning CompletableFuture: get checks the raw return type and takes the
 * response type from its first type argument. The adapter's adapt wraps the OkHttpCall in a
 * CallFuture and enqueues the raw OkHttp call, completing that future from OkHttp's callback.
 * INSTANCE is one shared instance, and the factory keeps no state of its own.
 */
public final class FutureCallAdapterFactory extends CallAdapterFactory {
    public static final FutureCallAdapterFactory INSTANCE = new FutureCallAdapterFactory();

    @Override
    public CallAdapter get(Type returnType, Annotation[] annotations, ScanResultHandler retrofit) {
        // Null means this factory does not handle the type, as with a return type that is not
        // CompletableFuture.
        if (rawType(returnType) != CompletableFuture.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("CompletableFuture return type must be parameterized as CompletableFuture<Foo> or CompletableFuture<? extends Foo>");
        }
        final Type responseType = parameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Object adapt(OkHttpCall call) {
                final CallFuture future = new CallFuture(call);
                // The request is enqueued inside adapt, so it starts as soon as the method's
                // result is adapted, not when a caller reads the future.
                call.rawCall.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call rawCall, Response response) {
                        // The future completes with the raw OkHttp Response for any status code;
                        // nothing here checks isSuccessful.
                        future.complete(response);
                    }

                    @Override
                    public void onFailure(Call rawCall, IOException e) {
                        // An IOException from OkHttp completes the future exceptionally with that
                        // same exception.
                        future.completeExceptionally(e);
                    }
                });
                return future;
            }
        };
    }
}
