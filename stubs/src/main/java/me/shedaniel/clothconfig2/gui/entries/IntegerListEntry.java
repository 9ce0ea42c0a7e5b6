// Stand-in for Cloth Config (config screen library): a whole-number entry kept within bounds.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public class IntegerListEntry extends AbstractConfigListEntry<Integer> {

    private final int min;
    private final int max;

    public IntegerListEntry(Component fieldName, int value, int min, int max, Integer defaultValue,
            Component[] tooltip, Consumer<Integer> saveConsumer) {
        super(fieldName, value, defaultValue, tooltip, saveConsumer);
        this.min = min;
        this.max = max;
    }

    /** A new value is clamped to min..max. */
    @Override
    public void setValue(Integer value) {
        super.setValue(Math.max(min, Math.min(max, value)));
    }
}
