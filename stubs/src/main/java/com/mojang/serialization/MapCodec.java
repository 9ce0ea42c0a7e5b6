// Stand-in for DataFixerUpper (Mojang's serialization library): reads a value from named fields.
package com.mojang.serialization;

import com.google.gson.JsonObject;

public abstract class MapCodec<A> {

    public abstract A decode(JsonObject fields);

    /** A codec with no fields: decoding ignores the input and gives {@code value}. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject fields) {
                return value;
            }
        };
    }
}
