// Stand-in for Cloth Config (config screen library): one tab of entries.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ConfigCategory {

    private final Component categoryKey;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(Component categoryKey) {
        this.categoryKey = categoryKey;
    }

    public Component getCategoryKey() {
        return categoryKey;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /** The first entry whose label reads {@code label}, or null. */
    @SuppressWarnings("unchecked")
    public <T> AbstractConfigListEntry<T> getEntry(String label) {
        for (AbstractConfigListEntry<?> entry : entries) {
            if (entry.getFieldName().getString().equals(label)) {
                return (AbstractConfigListEntry<T>) entry;
            }
        }
        return null;
    }
}
