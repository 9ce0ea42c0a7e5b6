// Stand-in for Minecraft (host game): where a hit came from.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {

    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.value().tags().contains(tag);
    }

    /** The entity the damage is credited to, such as the shooter of an arrow. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that hit, such as the arrow itself. */
    public Entity getDirectEntity() {
        return directEntity;
    }
}
