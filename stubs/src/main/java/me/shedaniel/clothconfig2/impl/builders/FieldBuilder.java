// Stand-in for Cloth Config (config screen library): the settings every entry builder shares.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.network.chat.Component;

public abstract class FieldBuilder<T, B extends FieldBuilder<T, B>> {

    protected final Component fieldName;
    protected final T value;
    protected T defaultValue;
    protected Component[] tooltip = new Component[0];
    protected Consumer<T> saveConsumer;

    protected FieldBuilder(Component fieldName, T value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    /** The value a reset restores; the shown value stays the one the builder was started with. */
    public B setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return self();
    }

    public B setTooltip(Component... tooltip) {
        this.tooltip = tooltip;
        return self();
    }

    public B setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return self();
    }

    public abstract AbstractConfigListEntry<T> build();
}
