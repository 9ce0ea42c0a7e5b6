// Stand-in for the maid mod (host mod): an extension another mod offers to the maid mod.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

public interface ILittleMaid {

    default void bindMaidBauble(BaubleManager manager) {
    }
}
