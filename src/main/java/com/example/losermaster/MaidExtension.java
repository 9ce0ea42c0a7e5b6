/*
 * Marked @LittleMaidExtension so that the maid mod's scan builds it with its no-argument
 * constructor and calls bindMaidBauble, which ties the registered spring blessing item to its
 * bauble behaviour.
 */
package com.example.losermaster;

import com.example.losermaster.item.SpringBlessingItem;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

/**
 * 车万女仆扩展入口：女仆模组加载时找到本类，把「春风祝颂你的旅途」登记为女仆饰品。
 */
@LittleMaidExtension
public class MaidExtension implements ILittleMaid {

    @Override
    public void bindMaidBauble(BaubleManager manager) {
        manager.bind(ModItems.SPRING_BLESSING.get(), new SpringBlessingItem.Bauble());
    }
}
