/*
 * Picks the name shown for a maid. It uses the configured custom name when maidNameMode is 1 and
 * that name is non-empty, otherwise the entity's name. A null maid, a null name or any exception
 * falls back to 女仆.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;

/**
 * 女仆显示名。
 *
 * <p>{@code LoserMasterConfig.maidNameMode} 为 1 且配置了自定义名时使用
 * {@code LoserMasterConfig.maidNameCustom}，否则取实体名。
 */
public final class MaidNameHelper {

    private MaidNameHelper() {}

    /**
     * 取女仆显示名；都取不到时返回「女仆」。
     */
    public static String displayName(EntityMaid maid) {
        try {
            // 自定义名模式
            if (LoserMasterConfig.maidNameMode == 1) {
                String custom = LoserMasterConfig.maidNameCustom;
                if (custom != null && !custom.isEmpty()) {
                    return custom;
                }
            }
            // 取实体名
            if (maid == null) return "女仆";
            Component name = maid.getName();
            if (name == null) return "女仆";
            return name.getString();
        } catch (Throwable t) {
            return "女仆";
        }
    }
}
