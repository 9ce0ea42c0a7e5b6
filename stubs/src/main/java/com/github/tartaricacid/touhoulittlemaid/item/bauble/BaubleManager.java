// Stand-in for the maid mod (host mod): which bauble behaviour belongs to which item.
package com.github.tartaricacid.touhoulittlemaid.item.bauble;

import java.util.HashMap;
import java.util.Map;

import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BaubleManager {

    private static final Map<Item, IMaidBauble> BAUBLES = new HashMap<>();

    public void bind(Item item, IMaidBauble bauble) {
        BAUBLES.put(item, bauble);
    }

    /** The behaviour bound to this stack's item, or null. */
    public static IMaidBauble getBauble(ItemStack stack) {
        return stack.isEmpty() ? null : BAUBLES.get(stack.getItem());
    }
}
