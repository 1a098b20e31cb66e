/*
 * Project default call adapter factory (Retrofit's DefaultCallAdapterFactory in the project's
 * form): adapts c_2 return types, handing calls back through the callback executor a (k_2) when
 * there is one.
 */
package sytafen.retrofit2;

import device.ble.ScanResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

public final class l_2 extends d_2 {
    public final Executor a;

    public l_2(Executor callbackExecutor) {
        this.a = callbackExecutor;
    }

    @Override
    public e_2 a(Type returnType, Annotation[] annotations, ScanResultHandler retrofit) {
        if (rawType(returnType) != c_2.class) {
            return null;
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Call return type must be parameterized as Call<Foo> or Call<? extends Foo>");
        }
        final Type responseType = parameterUpperBound(0, (ParameterizedType) returnType);
        final Executor executor = this.a;
        return new e_2() {
            @Override
            public Type L() {
                return responseType;
            }

            @Override
            public Object H(t_2 call) {
                return executor == null ? call : new k_2(executor, call);
            }
        };
    }
}
