// Stand-in for Minecraft (host game): the built-in registries, holding the vanilla entries the mod looks up.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/**
 * Holds only the few vanilla entries registered in the static block below. The game's built-in
 * registries hold every vanilla item, sound, particle and entity type, and its creative tab and
 * loot condition registries are not empty.
 */
public final class BuiltInRegistries {

    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(key("entity_type"));
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(key("sound_event"));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(key("particle_type"));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<LootItemConditionType> LOOT_CONDITION_TYPE = new Registry<>(Registries.LOOT_CONDITION_TYPE);

    static {
        ITEM.register(mc("pink_petals"), Items.PINK_PETALS);
        for (String sound : new String[]{"ui.toast.challenge_complete", "entity.player.levelup", "item.totem.use"}) {
            SOUND_EVENT.register(mc(sound), new SoundEvent(mc(sound)));
        }
        PARTICLE_TYPE.register(mc("heart"), ParticleTypes.HEART);
        ENTITY_TYPE.register(mc("player"), EntityType.PLAYER);
        ENTITY_TYPE.register(mc("item"), EntityType.ITEM);
        ENTITY_TYPE.register(mc("zombie"), EntityType.ZOMBIE);
        ENTITY_TYPE.register(mc("cow"), EntityType.COW);
        ENTITY_TYPE.register(mc("arrow"), EntityType.ARROW);
    }

    private BuiltInRegistries() {}

    private static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(mc(name));
    }
}
