// Stand-in for Minecraft (host game): the attributes the mod and its host use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {

    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute(20, 1, 1024));
    public static final Holder<Attribute> LUCK = Holder.direct(new Attribute(0, -1024, 1024));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute(0, 0, 1));
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute(4, 0, 1024));

    private Attributes() {}
}
