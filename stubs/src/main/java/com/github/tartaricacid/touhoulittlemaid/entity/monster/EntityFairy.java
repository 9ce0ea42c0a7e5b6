// Stand-in for the maid mod (host mod): the hostile fairy maid.
package com.github.tartaricacid.touhoulittlemaid.entity.monster;

import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityFairy extends Monster {

    public EntityFairy(Level level) {
        super(TouhouLittleMaid.FAIRY, level);
    }
}
