/*
 * Builds chat text for a speaking entity as "<name>" followed by the message. realName supplies
 * the name and falls back to 女仆 for a null entity, a null or empty name, or an error. line wraps
 * the result in a literal Component.
 */
package com.example.losermaster.bond;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * 以 {@code <名字>} 前缀组织女仆发言。
 */
public final class MaidVoice {

    private MaidVoice() {}

    /**
     * 取实体名。
     *
     * @param sender 发言实体，可为 null
     * @return 实体名；取不到时为「女仆」。
     */
    public static String realName(Entity sender) {
        // Unlike MaidNameHelper.displayName, this always uses the entity's own name and ignores
        // the custom-name setting.
        try {
            if (sender == null) return "女仆";
            Component name = sender.getName();
            if (name == null) return "女仆";
            String s = name.getString();
            if (s == null || s.isEmpty()) return "女仆";
            return s;
        } catch (Throwable t) {
            return "女仆";
        }
    }

    /** {@code <名字>} 前缀。 */
    public static String prefix(Entity sender) {
        return "<" + realName(sender) + ">";
    }

    /**
     * 在消息前加上前缀；消息为 null 时只返回前缀。
     *
     * @param sender 发言实体，可为 null
     * @param msg    原消息，可为 null
     */
    public static String withPrefix(Entity sender, String msg) {
        try {
            // Example: a maid named Rin with msg "hi" gives "<Rin>hi", with no space. A null msg
            // gives just "<Rin>".
            if (msg == null) return prefix(sender);
            return prefix(sender) + msg;
        } catch (Throwable t) {
            return msg;
        }
    }

    /** 带前缀的聊天组件。 */
    public static Component line(Entity sender, String msg) {
        try {
            // If building fails, String.valueOf turns a null msg into the text "null".
            return Component.literal(withPrefix(sender, msg));
        } catch (Throwable t) {
            // 出错时退回原消息
            return Component.literal(String.valueOf(msg));
        }
    }
}
