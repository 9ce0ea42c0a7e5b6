// Stand-in for Minecraft (host game): the status effects the mod uses, and one harmful one.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {

    public static final Holder<MobEffect> DAMAGE_RESISTANCE = effect("resistance", true);
    public static final Holder<MobEffect> REGENERATION = effect("regeneration", true);
    public static final Holder<MobEffect> DAMAGE_BOOST = effect("strength", true);
    public static final Holder<MobEffect> ABSORPTION = effect("absorption", true);
    public static final Holder<MobEffect> POISON = effect("poison", false);

    private MobEffects() {}

    private static Holder<MobEffect> effect(String name, boolean beneficial) {
        return Holder.direct(new MobEffect("effect.minecraft." + name, beneficial));
    }
}
