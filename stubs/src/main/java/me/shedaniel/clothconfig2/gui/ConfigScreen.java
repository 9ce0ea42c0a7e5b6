// Stand-in for Cloth Config (config screen library): the built config screen.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreen extends Screen {

    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ConfigScreen(Component title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.categories = List.copyOf(categories);
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    /** The category whose label reads {@code label}, or null. */
    public ConfigCategory getCategory(String label) {
        for (ConfigCategory category : categories) {
            if (category.getCategoryKey().getString().equals(label)) {
                return category;
            }
        }
        return null;
    }

    /** The entry labelled {@code entryLabel} in the category labelled {@code categoryLabel}, or null. */
    public <T> AbstractConfigListEntry<T> getEntry(String categoryLabel, String entryLabel) {
        ConfigCategory category = getCategory(categoryLabel);
        return category == null ? null : category.getEntry(entryLabel);
    }

    /** Saves every entry in category and entry order, then runs the saving runnable. */
    public void save() {
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                entry.save();
            }
        }
        if (savingRunnable != null) {
            savingRunnable.run();
        }
    }
}
