/*
 * A Gson TypeToken that captures the generic type List<Address>, so Gson can turn a JSON array
 * into address objects.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.Address;

import java.util.List;

class AddressManager$1 extends TypeToken<List<Address>> {
    final AddressManager outer;
    public AddressManager$1(AddressManager outer) {
        super();
        this.outer = outer;
    }
}
