/*
 * Holds an AddAddressActivity and a type code set at construction; it has no behaviour of its own.
 */
package com.pelverex.ai;

public final class AddAddressHolder {
    public final int type;
    public final AddAddressActivity activity;

    public AddAddressHolder(AddAddressActivity addAddressActivity, int i) {
        this.type = i;
        this.activity = addAddressActivity;
    }
}
