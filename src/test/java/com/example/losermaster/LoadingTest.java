/*
 * Checks, once the test host has loaded the mod, that its config file, items, creative tab, loot
 * condition, attachment types, network payload, command and config screen are all in place, and
 * that the creative tab shows its items in a fixed order.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.example.losermaster.loot.FairyEchoChanceCondition;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

class LoadingTest {

    private static final Path GAME_DIR = TestHost.GAME_DIR;

    /**
     * Builds an id in the loser_master namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("loser_master", path);
    }

    @Test
    void loadingFillsTheRegistriesAndHooksEveryPart() {
        assertTrue(Files.exists(GAME_DIR.resolve("config/loser_master.properties")));
        // Ten item ids, including tab_icon and bond_heart, which the creative tab below does not
        // list.
        for (String item : List.of("spring_blessing", "echo_of_love", "gift_box", "gift_sweet", "gift_flower",
                "gift_sparkle", "gift_storybook", "gift_cake", "tab_icon", "bond_heart")) {
            assertNotNull(BuiltInRegistries.ITEM.get(id(item)), item);
        }
        assertSame(ModCreativeTabs.MAIN.get(), BuiltInRegistries.CREATIVE_MODE_TAB.get(id("main")));
        assertSame(FairyEchoChanceCondition.TYPE, BuiltInRegistries.LOOT_CONDITION_TYPE.get(id("fairy_echo_chance")));
        assertNotNull(NeoForgeRegistries.ATTACHMENT_TYPES.get(id("bond")));
        assertNotNull(NeoForgeRegistries.ATTACHMENT_TYPES.get(id("gift_counter")));
        assertNotNull(PayloadRegistrar.clientBound(id("bond_sync")));
        assertTrue(TestHost.SERVER.getCommands().getDispatcher().getRoot().getChildren().stream()
                .anyMatch(n -> n.getName().equals("loser_master")));
        assertTrue(TestHost.CONTAINER.getCustomExtension(IConfigScreenFactory.class).isPresent());
    }

    @Test
    void creativeTabListsBlessingEchoBoxThenTheFiveGifts() {
        // Each displayed stack is reduced to its item's registry path, so order and membership
        // compare as plain strings.
        List<String> shown = ModCreativeTabs.MAIN.get().getDisplayItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
        assertEquals(List.of("spring_blessing", "echo_of_love", "gift_box", "gift_sweet", "gift_flower",
                "gift_sparkle", "gift_storybook", "gift_cake"), shown);
        // The tab title is expected to read as its raw translation key.
        assertEquals("itemGroup.loser_master.main", ModCreativeTabs.MAIN.get().getDisplayName().getString());
        ItemStack icon = ModCreativeTabs.MAIN.get().getIconItem();
        // The tab icon is the vanilla pink petals item, not tab_icon.
        assertEquals("pink_petals", BuiltInRegistries.ITEM.getKey(icon.getItem()).getPath());
    }
}
