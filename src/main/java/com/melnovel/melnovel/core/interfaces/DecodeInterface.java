/*
 * Receives what a platform decoder made of a device frame (usually a HashMap of fields). The
 * decoders call it as onDecode, onDecoded, onResult or receive: all four are one callback. An
 * implementation overrides onDecode or onDecoded (each default hands over to the other, so it
 * must override at least one of the two).
 */
package com.melnovel.melnovel.core.interfaces;

public interface DecodeInterface {
    default void onDecode(Object data) {
        onDecoded(data);
    }

    default void onDecoded(Object data) {
        onDecode(data);
    }

    default void onResult(Object data) {
        onDecode(data);
    }

    default void receive(Object data) {
        onDecode(data);
    }
}
