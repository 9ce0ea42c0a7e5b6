/*
 * Static helpers that wrap a string in a literal chat component with one fixed color, returning it
 * mutable so callers can append or restyle further.
 */
package com.example.losermaster.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * 统一样式文本助手。
 */
public final class GradientText {

    /**
     * Private constructor keeps this holder class from being instantiated.
     */
    private GradientText() {}

    /** 主标题（粉紫色） */
    public static MutableComponent title(String text) {
        return Component.literal(text).withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    /** 强调标题（金色） */
    public static MutableComponent titleGold(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GOLD);
    }

    /** 次要灰色斜体字 */
    public static MutableComponent subtitle(String text) {
        // The second withStyle adds italic on top of gray rather than replacing it.
        return Component.literal(text).withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC);
    }

    /** 提示：暗灰 */
    public static MutableComponent hint(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
    }

    /** 警告：红 */
    public static MutableComponent warn(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }
}
