// Stand-in for the maid mod (host mod): an item's behaviour while a maid wears it.
package com.github.tartaricacid.touhoulittlemaid.api.bauble;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public interface IMaidBauble {

    /** Called when the wearer dies; true means the death was prevented. */
    default boolean onDeath(EntityMaid maid, ItemStack baubleItem, DamageSource source) {
        return false;
    }
}
