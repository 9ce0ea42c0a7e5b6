// Stand-in for the maid mod (host mod): the gift box a maid is summoned in.
package com.github.tartaricacid.touhoulittlemaid.entity.item;

import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityBox extends Entity {

    public EntityBox(Level level) {
        super(TouhouLittleMaid.BOX, level);
    }
}
