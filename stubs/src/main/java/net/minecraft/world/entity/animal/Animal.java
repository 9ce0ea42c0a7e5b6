// Stand-in for Minecraft (host game): an animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Animal extends LivingEntity {

    public Animal(EntityType<?> type, Level level) {
        super(type, level);
    }
}
