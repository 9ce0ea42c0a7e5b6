// Stand-in for Cloth Config (config screen library): starts the builder of each kind of entry.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.impl.builders.IntFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.SimpleFieldBuilder;
import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {

    ConfigEntryBuilder() {}

    public IntSliderBuilder startIntSlider(Component fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    /**
     * Cloth Config gives a BooleanToggleBuilder here, and a TextFieldBuilder from startStrField;
     * this stub gives both a plain SimpleFieldBuilder.
     */
    public SimpleFieldBuilder<Boolean> startBooleanToggle(Component fieldName, boolean value) {
        return new SimpleFieldBuilder<>(fieldName, value);
    }

    public IntFieldBuilder startIntField(Component fieldName, int value) {
        return new IntFieldBuilder(fieldName, value);
    }

    public SimpleFieldBuilder<String> startStrField(Component fieldName, String value) {
        return new SimpleFieldBuilder<>(fieldName, value);
    }
}
