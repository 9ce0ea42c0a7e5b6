// Stand-in for Minecraft (host game): damage type tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Only one tag here, unlike the game.
 */
public final class DamageTypeTags {

    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = TagKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecraft", "bypasses_invulnerability"));

    private DamageTypeTags() {}
}
