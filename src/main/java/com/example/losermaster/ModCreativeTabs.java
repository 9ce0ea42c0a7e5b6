/*
 * Registers one creative tab in the loser_master namespace with a pink-petals icon. It lists the
 * spring blessing, the echo of love and the gift box first, then every gift in the order of
 * ModItems.GIFTS. The item suppliers are resolved only when the tab's contents are built.
 */
package com.example.losermaster;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "loser_master");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.loser_master.main"))
                    .icon(() -> new ItemStack(Items.PINK_PETALS))
                    .displayItems((params, output) -> {
                        output.accept(ModItems.SPRING_BLESSING.get());
                        output.accept(ModItems.ECHO_OF_LOVE.get());
                        output.accept(ModItems.GIFT_BOX.get());
                        // Adding a holder to GIFTS is enough to make a new gift appear here.
                        for (DeferredItem<Item> gift : ModItems.GIFTS) {
                            output.accept(gift.get());
                        }
                    })
                    .build());

    private ModCreativeTabs() {
    }
}
