// Stand-in for the maid mod (host mod): the default sorting of mobs into friendly and hostile.
package com.github.tartaricacid.touhoulittlemaid.entity.misc;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class DefaultMonsterType {

    private DefaultMonsterType() {}

    public static MonsterType getMonsterType(LivingEntity entity) {
        return entity instanceof Monster ? MonsterType.HOSTILE : MonsterType.FRIENDLY;
    }
}
