/*
 * Holds a final reference to an AddressActivity so other objects can reach it through one field.
 */
package com.pelverex.ai;

public final class AddressActivityHolder {
    public final AddressActivity activity;

    public AddressActivityHolder(AddressActivity activity) {
        this.activity = activity;
    }
}
