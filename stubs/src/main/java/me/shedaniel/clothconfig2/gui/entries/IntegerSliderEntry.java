// Stand-in for Cloth Config (config screen library): a whole-number slider entry.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class IntegerSliderEntry extends IntegerListEntry {

    private Function<Integer, Component> textGetter = v -> Component.literal(String.valueOf(v));

    public IntegerSliderEntry(Component fieldName, int value, int min, int max, Integer defaultValue,
            Component[] tooltip, Consumer<Integer> saveConsumer) {
        super(fieldName, value, min, max, defaultValue, tooltip, saveConsumer);
    }

    public IntegerSliderEntry setTextGetter(Function<Integer, Component> textGetter) {
        this.textGetter = textGetter;
        return this;
    }

    /** The text the slider shows for its current value. */
    public Component getText() {
        return textGetter.apply(getValue());
    }
}
