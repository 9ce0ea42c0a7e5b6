// Stand-in for Cloth Config (config screen library): builds an unbounded entry (toggle, text field).
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class SimpleFieldBuilder<T> extends FieldBuilder<T, SimpleFieldBuilder<T>> {

    public SimpleFieldBuilder(Component fieldName, T value) {
        super(fieldName, value);
    }

    @Override
    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(fieldName, value, defaultValue, tooltip, saveConsumer) {};
    }
}
