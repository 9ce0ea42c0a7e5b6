// Stand-in for Cloth Config (config screen library): collects categories and builds the screen.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigBuilder {

    private Component title = Component.literal("");
    private Runnable savingRunnable;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    private ConfigBuilder() {}

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setTitle(Component title) {
        this.title = title;
        return this;
    }

    /** The stand-in screen has no navigation or layout, so the parent and the layout flags change nothing. */
    public ConfigBuilder setParentScreen(Screen parent) {
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigBuilder setGlobalized(boolean globalized) {
        return this;
    }

    public ConfigBuilder setGlobalizedExpanded(boolean globalizedExpanded) {
        return this;
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    /** Categories are told apart by their label text and keep the order they were made in. */
    public ConfigCategory getOrCreateCategory(Component key) {
        return categories.computeIfAbsent(key.getString(), k -> new ConfigCategory(key));
    }

    public Screen build() {
        return new ConfigScreen(title, new ArrayList<>(categories.values()), savingRunnable);
    }
}
