// Stand-in for Cloth Config (config screen library): builds a whole-number slider.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;
import net.minecraft.network.chat.Component;

/**
 * Unlike Cloth Config's builder, this one has no setTextGetter; set it on the built entry instead.
 */
public class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {

    private final int min;
    private final int max;

    public IntSliderBuilder(Component fieldName, int value, int min, int max) {
        super(fieldName, value);
        this.min = min;
        this.max = max;
    }

    @Override
    public IntegerSliderEntry build() {
        return new IntegerSliderEntry(fieldName, value, min, max, defaultValue, tooltip, saveConsumer);
    }
}
