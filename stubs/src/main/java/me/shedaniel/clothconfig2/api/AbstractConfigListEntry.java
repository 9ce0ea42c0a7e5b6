// Stand-in for Cloth Config (config screen library): one labelled value on a config screen.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> {

    private final Component fieldName;
    private final T defaultValue;
    private final Component[] tooltip;
    private final Consumer<T> saveConsumer;
    private T value;
    private boolean editable = true;

    protected AbstractConfigListEntry(Component fieldName, T value, T defaultValue, Component[] tooltip,
            Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.tooltip = tooltip;
        this.saveConsumer = saveConsumer;
    }

    public Component getFieldName() {
        return fieldName;
    }

    public T getValue() {
        return value;
    }

    /** Stands for the user changing the value; subclasses may keep it within bounds. */
    public void setValue(T value) {
        this.value = value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public Component[] getTooltip() {
        return tooltip;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Hands the current value to the save consumer, if one was set. */
    public void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(value);
        }
    }
}
