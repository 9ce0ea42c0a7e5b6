// Stand-in for the maid mod (host mod): its entity types and the item the mod looks up, registered when it loads.
package com.github.tartaricacid.touhoulittlemaid;

import com.github.tartaricacid.touhoulittlemaid.entity.item.EntityBox;
import com.github.tartaricacid.touhoulittlemaid.entity.monster.EntityFairy;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class TouhouLittleMaid {

    public static final String MOD_ID = "touhou_little_maid";
    public static final EntityType<EntityMaid> MAID = new EntityType<>(0.6f, 1.5f);
    public static final EntityType<EntityBox> BOX = new EntityType<>(0.8f, 0.8f);
    public static final EntityType<EntityFairy> FAIRY = new EntityType<>(0.6f, 1.5f);
    public static final Item SMART_SLAB_INIT = new Item(new Item.Properties());

    private TouhouLittleMaid() {}

    /** What the maid mod registers when it loads. */
    public static void registerContent() {
        BuiltInRegistries.ENTITY_TYPE.register(id("maid"), MAID);
        BuiltInRegistries.ENTITY_TYPE.register(id("box"), BOX);
        BuiltInRegistries.ENTITY_TYPE.register(id("fairy"), FAIRY);
        BuiltInRegistries.ITEM.register(id("smart_slab_init"), SMART_SLAB_INIT);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
